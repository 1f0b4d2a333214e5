/*
 * Opens the system settings page for this app, where the user can grant permissions that were
 * refused earlier.
 */
package com.zy.callrecord.utils.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Sends the user to the system pages where permissions are granted.
 */
public class PermissionHelper {

    /**
     * Opens this app's page in the system settings.
     */
    public static void GoToSetting(Activity activity) {
        // The package: URI built from the activity's own package name chooses which app's details
        // page is shown.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
