/*
 * Stores and reads one JSON string under the "otherAppsJson" key of the "MojPlusPrefs"
 * preferences. A null context or value makes the save a no-op and the read return null, and any
 * error is logged through Common.exception.
 */
package com.evvatec.MojPlus.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class AboutHelper {

    public static void saveOtherApps(Context context, String otherAppsJson) {
        if (context == null || otherAppsJson == null) {
            return;
        }

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MojPlusPrefs", 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("otherAppsJson", otherAppsJson);
            // commit writes synchronously, so a following getOtherApps call sees the new string.
            editor.commit();
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    public static String getOtherApps(Context context) {
        if (context == null) {
            return null;
        }

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MojPlusPrefs", 0);
            return sharedPreferences.getString("otherAppsJson", null);
        } catch (Exception e) {
            Common.exception(e);
        }

        return null;
    }

}
