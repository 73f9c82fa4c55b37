/*
 * Writes debug messages under tag yyrh_sdk only while Constants.debug is true.
 */
package com.ralvalix.util;

import android.util.Log;

import com.ralvalix.constant.Constants;

public class Logger {

    public static void log(String msg) {
        if (Constants.debug) {
            Log.d("yyrh_sdk", msg);
        }
    }
}
