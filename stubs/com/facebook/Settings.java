/*
 * Stand-in for the Facebook Android SDK 3.23.1 Settings: keeps the application id and the limit
 * on event and data usage, and logs each setting with tag "FacebookSDK".
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class Settings {

    private static volatile String applicationId = null;
    private static volatile boolean limitEventAndDataUsage = false;

    public static void setApplicationId(String applicationId) {
        Settings.applicationId = applicationId;
        Log.i("FacebookSDK", "setApplicationId " + applicationId);
    }

    public static void setLimitEventAndDataUsage(Context context, boolean limitEventUsage) {
        limitEventAndDataUsage = limitEventUsage;
        Log.i("FacebookSDK", "setLimitEventAndDataUsage " + limitEventUsage);
    }

    static String getApplicationId() {
        return applicationId;
    }

    static boolean getLimitEventAndDataUsage() {
        return limitEventAndDataUsage;
    }
}
