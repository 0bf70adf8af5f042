/*
 * Sends each message to logcat under a shared tag prefix and appends it, with a timestamp, to a
 * log file in the public Documents folder. The file name is fixed once, at class load.
 */
package com.valvivo.provisioning.app.lib;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class ESPLog {
    private static final String GLOBAL_TAG = "Valvivo-ESP-touch-plugin";
    private static final String LOG_DIRECTORY = "Valvivo-ESP-touch-log";
    private static final String FILENAME = "log" + System.currentTimeMillis() + ".txt";
    /**
     * Must initialize before logFile; when storage is not mounted this is null and logFile becomes
     * a bare relative name.
     */
    private static File file = getFile();
    private static File logFile = new File(file, ESPLog.FILENAME);

    public static void show(String tag, String message) {
        // For example, "CryptoLib" becomes "Valvivo-ESP-touch-plugin[CryptoLib]".
        tag = ESPLog.GLOBAL_TAG + "[" + tag + "]";
        Log.d(tag, message);
        ESPLog.store(tag, message);
    }

    private static void store(String tag, String message) {
        // Append mode; the writer reopens and closes on every message.
        try (FileWriter writer = new FileWriter(ESPLog.logFile, true)) {
            writer.append(DateFormat.getDateTimeInstance().format(new Date()) + "--" + tag + ": " + message + "\n");
        } catch (IOException e) {
            Log.e("LOG_CLASS", "File write failed: " + e.toString());
        }
    }

    private static File getFile() {
        if (!isExternalStorageWritable()) {
            return null;
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), ESPLog.LOG_DIRECTORY);
        // mkdirs also returns false when the folder already exists, so this error appears on later
        // runs too.
        if (!file.mkdirs()) {
            Log.e("LOG_CLASS", "Directory not created");
        }
        return file;
    }

    private static boolean isExternalStorageWritable() {
        // external storage available?
        String state = Environment.getExternalStorageState();
        // A read-only mount counts as not writable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
}
