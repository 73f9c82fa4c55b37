/*
 * Stand-in for the channel SDK (outside code that can't be had here), compiled into the app.
 * Init and the logout listener keep the callback and answer nothing; login answers a channel
 * token; logout and exit answer at once; pay answers unpaid; the rest only log.
 */
package com.yythird.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.yythird.base.ChannelSdkCallback;

import java.util.HashMap;
import java.util.UUID;

public class ChannelSDK {

    private static final String TAG = "ChannelSDK(stand-in)";
    private static ChannelSDK instance;
    private ChannelSdkCallback callback;

    public static synchronized ChannelSDK getInstance() {
        if (instance == null) {
            instance = new ChannelSDK();
        }
        return instance;
    }

    public void SDKInit(Activity activity, ChannelSdkCallback callback) {
        this.callback = callback;
    }

    public void setSDKLogoutListener(Activity activity, ChannelSdkCallback callback) {
        this.callback = callback;
    }

    public void SDKLogin(Activity activity, ChannelSdkCallback callback) {
        this.callback = callback;
        callback.onLoginChannelCallback("channel-" + UUID.randomUUID());
    }

    public void SDKLogout() {
        callback.onLogOutCallback("logout");
    }

    public void SDKExit(Activity activity, ChannelSdkCallback callback) {
        callback.onExiGameCallback(true, "exit");
    }

    public void SDKPay(Activity activity, HashMap<String, Object> order, ChannelSdkCallback callback) {
        callback.onPayFinishCallback(false, "未支付");
    }

    public void SDKUploadInfo(String s, Activity activity, String s1, String s2, String s3, String s4, String s5,
                              String s6, String s7, String s8, String s9, String s10, String s11, String s12) {
        Log.d(TAG, "SDKUploadInfo " + s + " " + s1 + " " + s2 + " " + s3);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged " + hasFocus);
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
    }

    public void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy");
    }

    public void onNewIntent(Activity activity, Intent intent) {
        Log.d(TAG, "onNewIntent");
    }

    public void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }

    public void onRestart(Activity activity) {
        Log.d(TAG, "onRestart");
    }

    public void onResume(Activity activity) {
        Log.d(TAG, "onResume");
    }

    public void onStart(Activity activity) {
        Log.d(TAG, "onStart");
    }

    public void onStop(Activity activity) {
        Log.d(TAG, "onStop");
    }
}
