/*
 * Writes each message to logcat under a prefixed tag and appends it, with a date-time stamp, to a
 * text file in a folder under the public Documents directory. The file name is fixed at class load
 * from the current time in milliseconds, so every show call during that load appends to the same
 * file.
 */
package com.valvivo.wifi.app.lib;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class SysLog {

    private static final String ID = "CONFIG_PLG=>";
    private static final String LOG_DIRECTORY = "Valvivo-wifi-log";
    private static final String FILENAME = "log" + System.currentTimeMillis() + ".txt";

    /**
     * getFile returns null when external storage is not mounted; new File(null, name) then acts
     * like new File(name), which is a relative path.
     */
    private static File file = getFile();
    private static File logFile = new File(file, FILENAME);

    public static void show(String tag, String data){

        Log.d(ID + tag, data);
        store(ID + tag, data);
    }

    private static void store(String tag, String data){

        // The file is opened in append mode and closed after each line; a write failure is only
        // logged to logcat and never thrown.
        try (FileWriter fileWriter = new FileWriter(logFile, true)) {
        fileWriter.append(DateFormat.getDateTimeInstance().format(new Date())
         + "--" + tag + ": " + data + "\n");

        } catch (IOException e) {
            Log.e("LOG_CLASS", "File write failed: " + e.toString());
        }
    }

    private static File getFile(){

        if(isExternalStorageWritable()) {
            File file = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOCUMENTS), LOG_DIRECTORY);

            // mkdirs also returns false when the folder already exists, so this error is logged on
            // every load after the first one.
            if(!file.mkdirs()) Log.e("LOG_CLASS", "Directory not created");
            return file;
        }

        return null;
    }

    private static boolean isExternalStorageWritable() {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) return true;
        return false;
    }
}
