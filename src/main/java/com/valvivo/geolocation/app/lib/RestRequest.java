/*
 * Makes blocking HTTPS calls with HttpsURLConnection in three forms: a GET with a bearer token
 * that returns the body, a JSON POST with a bearer token that expects 201 Created, and a
 * form-encoded refresh-token POST that returns the raw response body. Each method opens, uses and
 * disconnects its own connection, and no state is shared between calls. An HTTP 401 on the GET or
 * the JSON POST becomes UnauthorizedException. The refresh call throws no checked exception and
 * returns whatever text it collected.
 */
package com.valvivo.geolocation.app.lib;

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
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class RestRequest {

    private static final String TAG = "Rest Request";

    /**
     * The private constructor keeps the class to its static methods.
     */
    private RestRequest() {}

    /**
     * Sends a Get Request to the server and returns the response message.
     *
     * @param url
     * @param accessToken
     * @return String serverResponse
     */
    public static String doGetRequest(URL url, String accessToken) throws IOException, UnauthorizedException {
        // Lines are appended without their line breaks, so a multi-line body comes back joined
        // into a single line. The other two methods do the same.
        StringBuilder serverResponse = new StringBuilder();

        // The cast needs an https URL. An http URL gives a plain HttpURLConnection and a
        // ClassCastException here.
        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
        httpsURLConnection.setRequestMethod("GET");
        httpsURLConnection.setRequestProperty("Authorization","Bearer " + accessToken);

        httpsURLConnection.connect();
        // getResponseCode sends the request if it has not gone out yet and blocks until the status
        // line arrives.
        int responseCode = httpsURLConnection.getResponseCode();
        String response = httpsURLConnection.getResponseMessage();

        // getInputStream throws IOException on error status codes such as 401, so a 401 is
        // reported before the body is read.
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            httpsURLConnection.disconnect();
            throw new UnauthorizedException();
        }

        // Any other error status makes getInputStream throw IOException, which propagates to the
        // caller.
        InputStream inputStream = new BufferedInputStream(httpsURLConnection.getInputStream());
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        String inputLine;
        while ((inputLine = bufferedReader.readLine()) != null) {
            serverResponse.append(inputLine);
        }

        SysLog.show(TAG,"SERVER RESPONSE: " + response);
        SysLog.show(TAG,"SERVER RESPONSE: " + responseCode );
        SysLog.show(TAG, "CONNECTION: " + httpsURLConnection.toString());
        SysLog.show(TAG,"RESULT: " + serverResponse);

        if (httpsURLConnection != null) {
            httpsURLConnection.disconnect();
        }

        return serverResponse.toString();

    }

    /**
     * Sends a Post Request to the server.
     *
     * @param url
     * @param accessToken
     * @param requestBody
     * @throws UnauthorizedException
     */
    public static void doPostRequest(URL url, String accessToken, String requestBody) throws UnauthorizedException {

        // Collects only the error body, which is used for the log, because the method returns
        // nothing.
        StringBuilder serverResponse = new StringBuilder();
        HttpsURLConnection httpsURLConnection = null;
        // Starts at 0 so that a failure before any status is read is not taken for a 401 in the
        // finally block.
        int responseCode = 0;

        try {
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setDoOutput(true);
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setRequestProperty("Authorization","Bearer " + accessToken);
            httpsURLConnection.setRequestProperty("Content-Type","application/json");
            // Both lengths are the UTF-8 byte count the writer below sends.
            int contentLength = requestBody.getBytes("UTF-8").length;
            httpsURLConnection.setRequestProperty("Content-length",contentLength+"");
            // Fixed-length streaming sends the body without buffering all of it. The write then
            // fails with IOException if the byte count differs from contentLength.
            httpsURLConnection.setFixedLengthStreamingMode(contentLength);

            OutputStream outputStream = new BufferedOutputStream(httpsURLConnection.getOutputStream());
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

            bufferedWriter.write(requestBody);
            // Closing the writer flushes the buffered JSON into the connection, and the body must
            // be complete before the status is requested.
            bufferedWriter.close();
            outputStream.close();

            // The connection is already open once getOutputStream has been called, so this connect
            // call has no further effect.
            httpsURLConnection.connect();
            responseCode = httpsURLConnection.getResponseCode();

            // Only 201 Created counts as success. For every other status the body is read from the
            // error stream for logging.
            if (responseCode != HttpURLConnection.HTTP_CREATED) {
                InputStream inputStream = new BufferedInputStream(httpsURLConnection.getErrorStream());
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String inputLine;
                while ((inputLine = bufferedReader.readLine()) != null) {
                    serverResponse.append(inputLine);
                }
            }

            SysLog.show(TAG, "BODY: " + requestBody);
            SysLog.show(TAG, "HEADER FIELDS: " + httpsURLConnection.getHeaderFields());
            SysLog.show(TAG, "RESPONSE MESSAGE: " + httpsURLConnection.getResponseMessage());
            SysLog.show(TAG, "CONNECTION: " + httpsURLConnection.toString());
            SysLog.show(TAG, "USING TOKEN: " + accessToken);
            SysLog.show(TAG, "SERVER RESPONSE: " + responseCode);
            SysLog.show(TAG, "RESULT: " + serverResponse);

        } catch (IOException e) {
            SysLog.show(TAG,"POST IO EXCEPTION: " + e);
            SysLog.show(TAG,"URL DURING EXCEPTION: " + url);
        } finally {
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
            // Because this throw sits in finally, a 401 is still reported when reading the error
            // body raised an IOException after the status was known.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new UnauthorizedException();
            }

        }


    }

    /**
     * Sends a Post Request to the server to get a new OAuth 2.0 access token.
     * Uses the HTTPS protocol.
     * Returns the response body of the request.
     *
     * @param url
     * @param refreshToken
     * @param clientId
     * @param clientSecret basic credentials sent in the Authorization header
     * @return response
     */
    public static String doRefreshTokenRequest(URL url, String refreshToken, String clientId, String clientSecret) {

        StringBuilder serverResponse = new StringBuilder();
        HttpsURLConnection httpsURLConnection = null;

        try {

            httpsURLConnection = (HttpsURLConnection) url.openConnection();

            httpsURLConnection.setDoOutput(true);
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setRequestMethod("POST");
            // clientSecret is placed after "Basic " exactly as given, so it must already be the
            // credential string the token endpoint expects.
            httpsURLConnection.setRequestProperty("Authorization","Basic " + clientSecret);
            httpsURLConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

            // For a refresh token abc the body is grant_type=refresh_token&refresh_token=abc.
            String requestBody = "grant_type=refresh_token&refresh_token=" + refreshToken;

            OutputStream os = new BufferedOutputStream(httpsURLConnection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

            writer.write(requestBody);
            writer.close();
            os.close();

            httpsURLConnection.connect();
            int responseCode = httpsURLConnection.getResponseCode();

            // An error status such as 400 or 401 makes getInputStream throw IOException, which the
            // catch below logs. This request raises no UnauthorizedException.
            InputStream inputStream = new BufferedInputStream(httpsURLConnection.getInputStream());

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String inputLine;
            while ((inputLine = bufferedReader.readLine()) != null) {
                serverResponse.append(inputLine);
            }

            SysLog.show(TAG, "BODY: " + requestBody);
            SysLog.show(TAG, "HEADER FIELDS: " + httpsURLConnection.getHeaderFields());
            SysLog.show(TAG, "RESPONSE MESSAGE: " + httpsURLConnection.getResponseMessage());
            SysLog.show(TAG, "CONNECTION: " + httpsURLConnection.toString());
            SysLog.show(TAG, "SERVER RESPONSE: " + responseCode);

        } catch (IOException e) {
            SysLog.show(TAG,"POST IO EXCEPTION: " + e);
            SysLog.show(TAG,"URL DURING EXCEPTION: " + url);

        } finally {
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
            SysLog.show(TAG,"GOT_TOKEN_RESPONSE:_" + serverResponse.toString());
            // Returning from finally discards any exception, checked or not, so the caller always
            // gets a string. It holds the full body on success, or otherwise whatever was read
            // before the failure, usually nothing.
            return serverResponse.toString();
        }

    }

}
