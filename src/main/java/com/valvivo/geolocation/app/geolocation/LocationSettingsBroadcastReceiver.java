/*
 * Responds to a location settings broadcast by reading the system location mode and storing
 * whether it is anything other than off. When location is on, MainManager is started; when it is
 * off and at least one home exists, a location alert is shown. If the mode cannot be read, the
 * stored status becomes false.
 */
package com.valvivo.geolocation.app.geolocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.valvivo.geolocation.app.MainManager;
import com.valvivo.geolocation.app.lib.SysLog;
import com.valvivo.geolocation.app.model.UserManager;
import com.valvivo.geolocation.app.notification.NotificationManager;
import com.valvivo.geolocation.app.persistence.PreferenceManager;

public class LocationSettingsBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "Location Settings Broadcast Receiver";
    private static MainManager mainManager;
    private static NotificationManager notificationManager;
    private PreferenceManager preferenceManager;

    public LocationSettingsBroadcastReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
        SysLog.show(TAG, "LOCATION SETTINGS CHANGED");
        try {
            preferenceManager = PreferenceManager.getInstance(context);
            // Any LOCATION_MODE value other than LOCATION_MODE_OFF, such as battery saving or high
            // accuracy, counts as active.
            boolean locationProviderActive = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
            SysLog.show(TAG, "LOCATION ACTIVE: " + locationProviderActive);
            preferenceManager.setLocationStatus(locationProviderActive);
            if (locationProviderActive) {
                mainManager = MainManager.getInstance(context);
                mainManager.start();
            } else {
                UserManager userManager = UserManager.getInstance(context);
                // With no homes there is nothing to track, so no alert is raised.
                if (userManager.getHomeCount() == 0) return;
                notificationManager = NotificationManager.getInstance(context);
                notificationManager.showLocationAlert();

            }
        } catch (Settings.SettingNotFoundException e) {
            // preferenceManager is assigned before getInt can throw, so it is set here.
            preferenceManager.setLocationStatus(false);
        }
    }
}
