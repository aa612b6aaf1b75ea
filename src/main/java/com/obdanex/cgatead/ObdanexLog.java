/*
 * Writes each message to android.util.Log at debug priority, tagged cgatead.
 */
package com.obdanex.cgatead;

import android.util.Log;

/**
 * Debug log of the library, under one tag
 */
public class ObdanexLog {
    static final String TAG = "cgatead";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
