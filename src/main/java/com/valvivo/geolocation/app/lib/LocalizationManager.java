package com.valvivo.geolocation.app.lib;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.valvivo.geolocation.app.persistence.PreferenceManager;

/**
 * Wrapper class to provide easy access to the localization methods from the Android Resources class.
 */
public class LocalizationManager {

//    TODO raises exception if string resource is not found

    private static String packageName;
    private static Context context;
    private static LocalizationManager localizationManager;
    private static final String TAG = "LocalizationManager";
    private static String client;

    /**
     * The instance fields are static, so the first context passed to getInstance is kept for the
     * lifetime of the process.
     */
    private LocalizationManager(Context context) {

        this.context = context;
        this.packageName = PreferenceManager.getInstance(context).getPackageName();
        this.client = getAppName();
    }

    /**
     * Not synchronized; later calls ignore their context argument once the instance exists.
     */
    public static LocalizationManager getInstance(Context context) {
        if (localizationManager == null) {
            localizationManager = new LocalizationManager(context);
        }

        return localizationManager;
    }

    /**
     * Load a string resource from the localized string file.
     *
     * @param name
     * @return messageString
     */
    public String getString(String name) {

        // getIdentifier returns 0 for an unknown name, and getString(0) then throws, so callers
        // must pass an existing resource name.
        int id = context.getResources().getIdentifier(name, "string", packageName);
        String messageString = context.getString(id);

        // Replace the CLIENT string with the name of the Client
        messageString = messageString.replace("CLIENT",client);

        return messageString;

    }

    /**
     * Gets the name of the app.
     * The string is equivalent to the displayed text on the user's device.
     * First checks for a resource label, if this is not found, it returns the non-localized string.
     *
     * @return appName
     */
    public String getAppName() {
        String appName;
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            // labelRes of 0 means there is no label resource; a null nonLocalizedLabel then throws
            // and falls back to the default name.
            appName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
        }
        catch (Exception e){
            appName = "Heating Control";
        }

        return appName;

    }


}
