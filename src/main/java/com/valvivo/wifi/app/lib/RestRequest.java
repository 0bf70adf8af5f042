/*
 * Performs blocking HTTP GET and POST calls with 5-second connect and read timeouts, and logs each
 * step through SysLog. GET accepts only status 200 and returns the response body as one string.
 * POST sends a JSON body encoded as UTF-8, accepts only 201 and calls itself again on 408. Any
 * other status disconnects and raises WrongResultCodeException, while I/O failures propagate as
 * IOException.
 */
package com.valvivo.wifi.app.lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class RestRequest {

    final static private String TAG = "RestRequest";

    /**
     * A private constructor means callers use only the static methods.
     */
    private RestRequest(){
    }

    public static String doGetRequest(URL url) throws IOException, WrongResultCodeException, SocketTimeoutException {

        SysLog.show(TAG, "Using url: " + url.toString());

        InputStream in = null;
        BufferedReader bufferedReader = null;
        StringBuilder stringBuilder = new StringBuilder();
        HttpURLConnection urlConnection = null;
        String line = null, responseMessage = null;
        int responseCode = 0;

        urlConnection = (HttpURLConnection) url.openConnection();
        // Both timeouts are in milliseconds, so a server silent for more than 5 seconds raises
        // SocketTimeoutException.
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(5000);
        urlConnection.setRequestMethod("GET");
        urlConnection.connect();
        // Reading the status code is what actually sends the request and waits for the reply
        // headers.
        responseCode = urlConnection.getResponseCode();

        SysLog.show(TAG, "Get result code: " + responseCode);

        // Only 200 counts as success; a 201 or 204 reply also throws here, and the body is never
        // read.
        if(responseCode!=HttpURLConnection.HTTP_OK) {

            if(urlConnection != null) urlConnection.disconnect();
            SysLog.show(TAG, "Unexpected get result code: " + responseCode);
            throw new WrongResultCodeException();
        }

        responseMessage = urlConnection.getResponseMessage();
        in = new BufferedInputStream(urlConnection.getInputStream());
        bufferedReader = new BufferedReader(new InputStreamReader(in));

        // readLine strips line terminators, so a body sent as "a\nb" comes back as "ab".
        while((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line);
        }

        SysLog.show(TAG, "SERVER RESPONSE: " + responseMessage);
        SysLog.show(TAG, "SERVER RESPONSE: " + responseCode);
        SysLog.show(TAG, "CONNECTION: " + urlConnection.toString());
        SysLog.show(TAG, "RESULT: " + stringBuilder);

        if(urlConnection != null) urlConnection.disconnect();
        return stringBuilder.toString();

    }

    public static void doPostRequest(URL url, String data) throws IOException, WrongResultCodeException {

        HttpURLConnection urlConnection = null;
        int responseCode;
        OutputStream outStream;
        BufferedWriter writer;

        SysLog.show(TAG, "Starting post request with url " + url.toString());

        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(5000);
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("Content-length", "" + data.length());
        // Fixed-length mode takes the byte count of the UTF-8 encoding that the writer below
        // sends; for example, "{}" is 2 bytes.
        urlConnection.setFixedLengthStreamingMode(data.getBytes("UTF-8").length);

        outStream = new BufferedOutputStream(urlConnection.getOutputStream());
        writer = new BufferedWriter(new OutputStreamWriter(outStream, "UTF-8"));
        writer.write(data);
        // Closing the writer flushes the buffered JSON through both wrappers into the connection's
        // output stream.
        writer.close();
        outStream.close();

        SysLog.show(TAG, "Connecting");

        urlConnection.connect();

        SysLog.show(TAG, "Getting response code");

        responseCode = urlConnection.getResponseCode();

        SysLog.show(TAG, "Post result code for" + url + ": " + responseCode);

        // On 408 the same data is sent again by a nested call with no retry limit; when that call
        // returns normally, control falls through and this first connection is disconnected.
        if(responseCode==HttpURLConnection.HTTP_CLIENT_TIMEOUT) {

            SysLog.show(TAG, "Retrying due to timeout");
            doPostRequest(url, data);
        } else if (responseCode!=HttpURLConnection.HTTP_CREATED) {

            if(urlConnection != null) urlConnection.disconnect();
            SysLog.show(TAG, "Unexpected post result code: " + responseCode);
            throw new WrongResultCodeException();
        }

        if(urlConnection != null) urlConnection.disconnect();
    }
}
