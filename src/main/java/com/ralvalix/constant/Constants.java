/*
 * Holds the SDK's shared static state: init fills the manifest and orientation fields, and
 * ServerApi.init sets the server switches. Successful logins and registrations fill the account
 * fields. Each field keeps its default until its writer runs.
 */
package com.ralvalix.constant;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * SDK的全局数据：清单文件里的配置、服务器开关和当前登录的账号
 */
public class Constants {

    /*清单文件配置*/
    public static String gameCode = "";
    public static String gcpCode = "";
    public static String channelName = "";
    public static boolean useChannelSdk = false;
    public static boolean usePayChannel = false;
    /**
     * Prefix for every ServerApi request path; empty until init reads it from the manifest.
     */
    public static String baseUrl = "";

    public static boolean debug = false;
    public static boolean isLandscape = true;
    public static String channelTag = "";

    /*服务器开关*/
    public static boolean floatMenuEnabled = false;
    public static boolean realNameEnabled = false;

    /*登录账号*/
    public static String userId = "";
    public static String username = "";
    public static String token = "";
    public static boolean realNameBound = false;
    public static boolean isGuest = false;
    public static String loginState = "";

    /*读取清单文件的meta-data和屏幕方向*/
    public static void init(Activity activity) {
        // Orientation is read once, at init time.
        isLandscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        try {
            ApplicationInfo appInfo = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = appInfo.metaData;
            // String.valueOf turns a missing key into the text null and a numeric value into its
            // digits.
            gameCode = String.valueOf(meta.get("yyrh_game_code"));
            gcpCode = String.valueOf(meta.get("yyrh_gcp_code"));
            channelName = String.valueOf(meta.get("yyrh_channel_name"));
            // getBoolean gives false when the key is absent.
            useChannelSdk = meta.getBoolean("yyrh_use_channel_sdk");
            usePayChannel = meta.getBoolean("yyrh_use_pay_channel");
            baseUrl = meta.getString("yyrh_server_url", "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
