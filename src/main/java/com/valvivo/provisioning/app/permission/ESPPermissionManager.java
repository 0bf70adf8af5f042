/*
 * Lets the Wi-Fi code ask its host for a runtime permission.
 */
package com.valvivo.provisioning.app.permission;

public interface ESPPermissionManager {
    public void requestPermission(int requestCode, String permission);
}
