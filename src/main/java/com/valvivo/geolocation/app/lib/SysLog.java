/*
 * Sets up a log file in a subfolder of the shared Documents directory and can append timestamped
 * entries to it. The file name is fixed once at class load from the current time in milliseconds,
 * so each process gets its own file. When external storage is not mounted, getFile returns null
 * and logFile becomes just the bare file name.
 */
package com.valvivo.geolocation.app.lib;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class SysLog {

    private static final String GLOBAL_TAG = "Valvivo-geo-plugin";
    private static final String LOG_DIRECTORY = "Valvivo-geolocation-log";
    private static final String FILENAME = "log" + System.currentTimeMillis() + ".txt";
    /**
     * Static initialisers run in order, so file is set before logFile uses it.
     */
    private static File file = getFile();
    private static File logFile = new File(file, FILENAME);

    private static void store(String tag, String log) {
        try{
            // Opening a new writer in append mode on each call keeps earlier entries and releases
            // the file after every line.
            FileWriter fw = new FileWriter(logFile,true);
            // Each entry holds epoch milliseconds, the locale's date-time text, "--", the tag, ":
            // " and the message, and ends in a newline.
            String logEntry = System.currentTimeMillis() + " "
                    + DateFormat.getDateTimeInstance().format(new Date()) + "--"
                    + tag
                    + ": "
                    + log
                    + "\n";
            //Appending the line
            fw.append(logEntry);
            fw.close();
        }catch(IOException e){
            Log.e("LOG_CLASS", "File write failed: " + e.toString());
        }
    }

    public static void show(String tag, String log) {
    }

    private static File getFile() {
        if (!isExternalStorageWritable()) {
            return null;
        }
        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS)
                , LOG_DIRECTORY);

        // mkdirs also returns false when the directory already exists, so this message is logged
        // on every later run as well.
        if (!mediaStorageDir.mkdirs()) {
            Log.e("LOG_CLASS","Directory not created");
        }
        return mediaStorageDir;
    }

    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
}
