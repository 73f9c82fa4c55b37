/*
 * Routes a game's SDK calls either to a third-party ChannelSDK or to the built-in SdkHelper UI,
 * choosing by static flags in Constants (useChannelSdk, usePayChannel, channelName). initSdk must
 * run first because it creates both channelSdk and sdkHelper, which every later entry method uses.
 * The entry methods store the caller's callbacks in public fields, and the shared channelCallback
 * and SdkHelper read those fields when results arrive. A channel login token is exchanged through
 * ServerApi.login, while init, logout, pay and exit results are forwarded to the stored callbacks.
 * Activity lifecycle methods are forwarded to ChannelSDK or SdkHelper in the same way.
 */
package com.ralvalix.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralvalix.permission.PermissionCallback;
import com.ralvalix.permission.PermissionRequest;
import com.ralvalix.permission.PermissionResult;
import com.ralvalix.api.ServerApi;
import com.ralvalix.constant.Constants;
import com.ralvalix.util.AppUtil;
import com.ralvalix.util.Logger;
import com.ralvalix.util.ResourceUtil;
import com.ralvalix.util.StringUtils;
import com.ralvalix.sdk.callback.ExitCallback;
import com.ralvalix.sdk.callback.InitCallback;
import com.ralvalix.sdk.callback.LoginCallback;
import com.ralvalix.sdk.callback.LogoutCallback;
import com.ralvalix.sdk.callback.PayCallback;
import com.ralvalix.sdk.callback.PayOrderCallback;
import com.ralvalix.ui.WebDialog;
import com.yythird.base.ChannelSdkCallback;
import com.yythird.sdk.ChannelSDK;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * SDK主入口类
 */
public class SDKEntry {

    /**
     * volatile so that the double-checked locking in getSdkInstance never lets another thread see
     * a partly constructed object.
     */
    private volatile static SDKEntry instance;

    /**
     * Stays null until initSdk runs; logout, exitGame, setSDKLogoutListener, login, pay and
     * uploadUserInfo dereference it or sdkHelper without a check.
     */
    private ChannelSDK channelSdk = null;

    private SdkHelper sdkHelper = null;

    private SDKEntry(){}

    /**
     * Set only by login, and read by onLoginChannelCallback, so a channel login must be started
     * through login for ServerApi.login to get a context.
     */
    private Activity activity;

    public static SDKEntry getSdkInstance(){
        if (instance==null){
            synchronized (SDKEntry.class){
                if (instance==null){
                    instance = new SDKEntry();
                }
            }
        }

        return instance;
    }

    /**
     * Filled by the matching entry methods and read later, when an event fires, by channelCallback
     * and SdkHelper, so each one must be set before its event can arrive.
     */
    public LoginCallback loginCall;
    public LogoutCallback logoutCall;
    public PayCallback payCall;
    public InitCallback initCall;
    public ExitCallback exitCall;



    /**
     * One listener object passed to every ChannelSDK call; it turns channel events into calls on
     * the stored callback fields above.
     */
    private ChannelSdkCallback channelCallback = new ChannelSdkCallback() {
        @Override
        public void onInitCallback(boolean success, String msg) {
            if (success){
                initCall.onInitSuccess(msg);
            }else {
                initCall.onInitFailed(msg);
            }
        }

        @Override
        public void onPayExtParamCallback(HashMap<String, String> payExtMap, String payExtParam) {
            ServerApi.savePayExtParam(payExtMap,payExtParam);
        }

        @Override
        public void onLoginChannelCallback(String token) {
            // The channel only supplies a token; ServerApi.login exchanges it with the server and
            // reports to loginCall, so login success is decided there and not here.
            ServerApi.login(activity, token,loginCall);
        }

        @Override
        public void onLogOutCallback(String s) {
            logoutCall.onLogoutSuccess();
        }

        @Override
        public void onPayFinishCallback(boolean success, String msg) {
            if (success){
                payCall.onPaySuccess(msg);
            }else {
                payCall.onPayFailed(msg);
            }
        }

        @Override
        public void onExiGameCallback(boolean success, String msg) {
            exitCall.onExit(success);
        }

        @Override
        public void onSetChannelTagCallback(String channelTag) {
           // Stored globally in Constants so that other code can read the tag the channel reports.
           Constants.channelTag = channelTag;
        }
    };


    /*SDK初始化*/
    public void initSdk(final Activity activity,InitCallback initCall, final boolean debug){
        // Stored before SDKInit so that onInitCallback can reach it if the channel reports back at
        // once.
        this.initCall = initCall;

        channelSdk = ChannelSDK.getInstance();
        sdkHelper = SdkHelper.getInstance(activity);


        // The channel SDK is initialised whether or not useChannelSdk is set, and sdkHelper.init
        // also reports to initCall, so the caller may receive an init result from both paths.
        channelSdk.SDKInit(activity,channelCallback);


        // Opening the asset only tests whether the start image exists; if open throws, is stays
        // null and no welcome dialog is shown.
        InputStream is = null;
        try {
            is = activity.getAssets().open("yyrh_start_image.jpg");
            is.close();

        }catch (IOException e){

        }
        if (is != null) {
            WebDialog webDialog =
                    new WebDialog(activity, ResourceUtil.getLayoutId(activity, "yyrh_welcome_dialog"));
            webDialog.show();
        }
        // Only a DENIED or GRANTED state starts helper init: DENIED first asks for the phone-state
        // and storage permissions and runs init in the result callback, GRANTED runs it at once.
        final int permissionState = AppUtil.checkPermission(activity, 2);
        if (permissionState == PackageManager.PERMISSION_DENIED) {
            String[] permisstions = { Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE };
            PermissionRequest.with(activity).request(permisstions)
                    .callback(new PermissionCallback() {
                        @Override
                        public void onResult(Map<String, PermissionResult> results) {
                            // The results map is ignored, so init goes ahead even when the user
                            // refuses both permissions.
                            sdkHelper.init(activity,debug);
                        }
                    });
        } else if (permissionState == PackageManager.PERMISSION_GRANTED) {
            sdkHelper.init(activity,debug);
        }
    }

    public void logout() {
        Logger.log("logout");
        // The channel logs out only when it is enabled and its name is not the one singled out
        // here; otherwise the helper clears the session and calls logoutCall itself.
        if (Constants.useChannelSdk && !Constants.channelName.equals("YYRHSDK")){
            channelSdk.SDKLogout();
        }else {
            sdkHelper.logout();
        }
    }

    public void exitGame(Activity activity,ExitCallback exitCall) {
        Logger.log("exitGame");
        // Stored before either path because both onExiGameCallback and the helper's exit dialog
        // read exitCall.
        this.exitCall = exitCall;
        if (Constants.useChannelSdk){
            channelSdk.SDKExit(activity, channelCallback);
        }else {
            sdkHelper.showExitDialog(activity);
        }
    }

    public void setSDKLogoutListener(Activity activity,LogoutCallback listener) {

        Logger.log("SDKLogoutListener");

        // Always stored, since the helper's logout path calls logoutCall even when no channel is
        // registered.
        this.logoutCall = listener;

        if (Constants.useChannelSdk) {
            channelSdk.setSDKLogoutListener(activity,channelCallback);
        }
    }

    //打开登录界面
    public void login(Activity activity,LoginCallback listener) {
        this.activity =activity;
        this.loginCall = listener;
        String log;
        // Trace: useChannelSdk true with another channel name goes to the channel login and
        // returns; true with the singled-out name, or false, falls through to the built-in account
        // dialog with a different log line.
        if (Constants.useChannelSdk){
            if (!Constants.channelName.equals("YYRHSDK")){
                channelSdk.SDKLogin(activity, channelCallback);
                return;
            }else {
                log = "sdk loginWithYY start,channel is YYRHSDK";
            }
        }else {
            log = "sdk loginWithYY start";
        }
        Logger.log(log);
        sdkHelper.showAccountDialog(activity);
    }

    //打开充值界面
    public void pay(final HashMap<String,Object>mapInfo, final PayCallback payCallback, final Activity activity){
        // Used only for the channel's onPayFinishCallback; a server-side order failure goes
        // straight to the payCallback argument instead.
        this.payCall = payCallback;

        Logger.log("payOrderInit");

        // The order is always created on the server first; the returned map is what the channel
        // pay or the built-in web dialog (which needs its "url" entry) receives.
        ServerApi.createOrder(mapInfo, activity, new PayOrderCallback() {
            @Override
            public void onPaySuccess(HashMap<String, Object> hashMap) {

                // Uses usePayChannel, a separate flag from useChannelSdk, so payment can go to the
                // built-in page while login still goes through the channel.
                if (Constants.usePayChannel){
                    if (!Constants.channelName.equals("YYRHSDK")){
                        channelSdk.SDKPay(activity, hashMap, channelCallback);
                        return;
                    }
                    Logger.log("sdk pay start,channel is YYRHSDK");
                }
                sdkHelper.showWebDialog(activity,hashMap);
            }

            @Override
            public void onPayFailed(String s) {
                payCallback.onPayFailed(s);
            }
        });
    }

    public void uploadUserInfo(String s, Activity activity, String s1, String s2, String s3, String s4, String s5,
                               String s6, String s7, String s8, String s9, String s10, String s11, String s12) {
        Logger.log("sdk uploadUserInfo");
        // Every one of s1 through s12 must be non-empty, but s is not checked; one empty value
        // logs a message and nothing is uploaded on either path.
        if (StringUtils.isEmpty(s1)
                ||StringUtils.isEmpty(s2)
                ||StringUtils.isEmpty(s3)
                ||StringUtils.isEmpty(s4)
                ||StringUtils.isEmpty(s5)
                ||StringUtils.isEmpty(s6)
                ||StringUtils.isEmpty(s7)
                ||StringUtils.isEmpty(s8)
                ||StringUtils.isEmpty(s12)
                ||StringUtils.isEmpty(s11)
                ||StringUtils.isEmpty(s9)
                ||StringUtils.isEmpty(s10)){
            Logger.log("上传参数有空值，请检查");
            return;
        }
        // The channel upload is added on top of the helper upload, which runs in both cases.
        if (Constants.useChannelSdk){
            channelSdk.SDKUploadInfo(s, activity,s1,s2,s3,s4,s5,s6,s7,s8,s9, s10,s11, s12);
        }
        sdkHelper.uploadUserInfo(s, activity,s1,s2,s3, s5,s6,s7,s8,s9, s10,s11, s12);
    }

    /**********SDK activity事件***************/
    public void  onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Logger.log("sdk onActivityResult");
        if (Constants.useChannelSdk){
            ChannelSDK.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void  onConfigurationChanged(Configuration newConfig) {
        Logger.log("sdk onConfigurationChanged");
        if (Constants.useChannelSdk){
            ChannelSDK.getInstance().onConfigurationChanged(newConfig);
        }
    }

    public void  onWindowFocusChanged(Activity activity, boolean hasFocus) {
        Logger.log("sdk onWindowFocusChanged");
        if (Constants.useChannelSdk){
            ChannelSDK.getInstance().onWindowFocusChanged(activity,hasFocus);
        }
    }

    public void  sdkOnCreate(Activity activity, Bundle savedInstanceState) {
        Logger.log("sdk onCreate");
        // Unlike the other lifecycle hooks, onCreate is forwarded to ChannelSDK without checking
        // useChannelSdk.
        ChannelSDK.getInstance().onCreate(activity,savedInstanceState);
    }

    public void  sdkOnDestroy(Activity activity) {
        Logger.log("sdk OnDestroy");
        if (Constants.useChannelSdk){
            ChannelSDK.getInstance().onDestroy(activity);
        }else {
            // Without a channel, destroy removes the helper's floating menu.
            sdkHelper.onDestroy(activity);
        }
    }

    public void  sdkOnNewIntent(Activity activity, Intent intent) {
        Logger.log("sdk OnNewIntent");
        if (Constants.useChannelSdk){
            ChannelSDK.getInstance().onNewIntent(activity,intent);
        }
    }

    public void  sdkOnPause(Activity activity) {
        Logger.log("sdk OnPause");
        if (Constants.useChannelSdk){
            ChannelSDK.getInstance().onPause(activity);
        }else {
            // Pause only hides the floating menu, keeping it so that sdkOnResume can show it
            // again.
            sdkHelper.onPause(activity);
        }

    }

    public void  sdkOnRestart(Activity activity) {
        Logger.log("sdk onRestart");
        if (Constants.useChannelSdk){
            ChannelSDK.getInstance().onRestart(activity);
        }
    }

    public void  sdkOnResume(Activity activity) {
        Logger.log("sdk OnResume");
        if (Constants.useChannelSdk){
            ChannelSDK.getInstance().onResume(activity);
        }else {
            sdkHelper.onResume(activity);
        }
    }

    public void  sdkOnStart(Activity activity) {
        Logger.log("sdk OnStart");
        if (Constants.useChannelSdk){
            ChannelSDK.getInstance().onStart(activity);
        }
    }

    public void  sdkOnStop(Activity activity) {
        Logger.log("sdk OnStop");
        if (Constants.useChannelSdk){
            ChannelSDK.getInstance().onStop(activity);
        }
    }
}
