/*
 * Stand-in for Google's Firebase Analytics (com.google.firebase:firebase-analytics), which
 * needs Google Play services: it writes each event to Android's log. Apps get the real
 * library through plugin.xml.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", "Event " + name + " " + params);
    }
}
