/*
 * Stand-in for the Facebook Android SDK 3.23.1 AppEventsLogger, which sends app events to
 * Facebook's servers: here each event (and each app activation) is logged with tag "FacebookSDK",
 * with the application id and whether event usage is limited.
 */
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public class AppEventsLogger {

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static void activateApp(Context context, String applicationId) {
        Log.i("FacebookSDK", "activateApp " + applicationId);
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(Settings.getApplicationId());
    }

    public void logEvent(String eventName, Bundle parameters) {
        log(eventName, null, parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        log(eventName, valueToSum, parameters);
    }

    private void log(String eventName, Double valueToSum, Bundle parameters) {
        if (eventName == null || eventName.isEmpty()) {
            throw new FacebookException("Event name cannot be empty.");
        }
        StringBuilder text = new StringBuilder("logEvent " + eventName);
        if (valueToSum != null) {
            text.append(" valueToSum=").append(valueToSum);
        }
        text.append(" {");
        if (parameters != null) {
            String sep = "";
            for (String key : new TreeSet<String>(parameters.keySet())) {
                text.append(sep).append(key).append('=').append(parameters.get(key));
                sep = ", ";
            }
        }
        text.append("} app=").append(applicationId).append(" limited=").append(Settings.getLimitEventAndDataUsage());
        Log.i("FacebookSDK", text.toString());
    }
}
