/*
 * Checks runtime permissions from a fixed list of two.
 */
package com.ralvalix.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtil {

    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /*前n个运行时权限都已授予返回0(PERMISSION_GRANTED)，否则返回-1(PERMISSION_DENIED)*/
    public static int checkPermission(Context context, int n) {
        // n is clamped to the list length, and n of 0 or less checks nothing and reports granted;
        // e.g. n=1 checks only READ_PHONE_STATE.
        for (int i = 0; i < n && i < PERMISSIONS.length; i++) {
            if (context.checkSelfPermission(PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                return PackageManager.PERMISSION_DENIED;
            }
        }
        return PackageManager.PERMISSION_GRANTED;
    }
}
