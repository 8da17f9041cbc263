/*
 * Forwards each message unchanged to android.util.Log under the caller's tag.
 */
package com.jalmetro.nubia.walletservice.utils;

import android.util.Log;

/**
 * The library's log, passed on to android.util.Log.
 */
public class LSLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
