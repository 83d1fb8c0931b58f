/*
 * Stand-in for the stat SDK (not available here): it logs each event under the tag "StatSDK"
 * instead of reporting it.
 */
package com.qiushibaike.statsdk;

import android.content.Context;
import android.util.Log;

public class StatSDK {
    public static final String TAG = "StatSDK";

    public static void onEventDuration(Context context, String event, String label, long duration, String... args) {
        Log.i(TAG, event + " label=" + label + " duration=" + duration + " args=" + String.join(",", args));
    }
}
