// Stand-in for com.google.firebase.analytics.FirebaseAnalytics: logs events and keeps their names.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {

    /** Names of the logged events, oldest first; tests read and clear it. */
    public static final List<String> loggedEvents = new ArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", "logEvent " + name);
        loggedEvents.add(name);
    }
}
