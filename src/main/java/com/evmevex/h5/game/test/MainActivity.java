/*
 * Shows the H5 game in a WebView created in code and hooks the SDK singleton into the activity.
 * onCreate takes the preload directory from the launch intent, builds the game URL prefix from
 * LaunchActivity.apk_version, and loads index.html under it. loadGameFile answers every request
 * under that prefix, first from the preload directory and otherwise from assets/game/. The SDK is
 * then initialized, and on success a logout listener that logs in again is set before the first
 * login.
 */
package com.evmevex.h5.game.test;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvalix.sdk.SDKEntry;
import com.ralvalix.sdk.callback.ExitCallback;
import com.ralvalix.sdk.callback.InitCallback;
import com.ralvalix.sdk.callback.LoginCallback;
import com.ralvalix.sdk.callback.LogoutCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 游戏界面：WebView显示H5游戏，文件优先取启动器下载到预缓存目录的，否则取assets/game/里的；
 * 同时在这里接入SDK
 */
public class MainActivity extends Activity {

    private WebView webView;
    /**
     * Empty when the intent has no preloadPath extra, leaving the file path to start at
     * LaunchActivity.getFileDirByUrl().
     */
    private String preloadPath = "";
    /**
     * Game URL prefix ending in a slash; only requests starting with it are served locally.
     */
    private String gameDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("preloadPath");
        if (path != null) {
            preloadPath = path;
        }
        gameDir = "https://static.launcher-cdn.example/Client/web/" + LaunchActivity.apk_version + "/";

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Runs off the main thread inside WebView; a null return lets WebView load the URL
                // over the network itself.
                return loadGameFile(request.getUrl().toString());
            }
        });
        setContentView(webView);
        webView.loadUrl(gameDir + "index.html");

        final Activity activity = this;
        final SDKEntry sdk = SDKEntry.getSdkInstance();
        sdk.sdkOnCreate(this, savedInstanceState);
        // Debug mode for the SDK follows whether the app is built debuggable.
        boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        sdk.initSdk(this, new InitCallback() {
            @Override
            public void onInitSuccess(String msg) {
                // Set only after a successful init, so each later logout triggers a new login.
                sdk.setSDKLogoutListener(activity, new LogoutCallback() {
                    @Override
                    public void onLogoutSuccess() {
                        login();
                    }
                });
                login();
            }

            @Override
            public void onInitFailed(String msg) {
                // Init failure and error are only logged; nothing retries, so login never starts.
                Log.e("MainActivity", "sdk init failed: " + msg);
            }

            @Override
            public void onInitError(String msg) {
                Log.e("MainActivity", "sdk init error: " + msg);
            }
        }, debug);
    }

    private void login() {
        SDKEntry.getSdkInstance().login(this, new LoginCallback() {
            @Override
            public void onLoginSuccess(String userId) {
                Log.d("MainActivity", "login success: " + userId);
            }

            @Override
            public void onLoginFailed(String msg) {
                Log.e("MainActivity", "login failed: " + msg);
            }
        });
    }

    /*游戏目录下的请求：预缓存目录有这个文件就用它，否则用assets/game/里的*/
    WebResourceResponse loadGameFile(String url) {
        // For the prefix plus js/main.js?v=3, name becomes js/main.js and the MIME type comes from
        // js. The file tried is preloadPath + getFileDirByUrl() + js/main.js, then
        // assets/game/js/main.js.
        if (!url.startsWith(gameDir)) {
            return null;
        }
        String name = url.substring(gameDir.length());
        int query = name.indexOf('?');
        if (query != -1) {
            name = name.substring(0, query);
        }
        // MimeTypeMap returns null for an unknown extension, and the response is sent with that
        // null type.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        try {
            File file = new File(preloadPath + LaunchActivity.getFileDirByUrl() + name);
            // A missing path or a directory falls back to the bundled asset.
            InputStream is = file.isFile() ? new FileInputStream(file) : getAssets().open("game/" + name);
            return new WebResourceResponse(mime, "UTF-8", is);
        } catch (Exception e) {
            // Any failure, such as a missing asset, returns null so WebView fetches the URL
            // itself.
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called; the activity finishes only when the SDK reports exit as true.
        SDKEntry.getSdkInstance().exitGame(this, new ExitCallback() {
            @Override
            public void onExit(boolean exit) {
                if (exit) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        SDKEntry.getSdkInstance().sdkOnStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKEntry.getSdkInstance().sdkOnRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKEntry.getSdkInstance().sdkOnResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKEntry.getSdkInstance().sdkOnPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKEntry.getSdkInstance().sdkOnStop(this);
    }

    @Override
    protected void onDestroy() {
        // The SDK is released and the WebView destroyed before the base class tears the activity
        // down.
        SDKEntry.getSdkInstance().sdkOnDestroy(this);
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKEntry.getSdkInstance().sdkOnNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKEntry.getSdkInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SDKEntry.getSdkInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SDKEntry.getSdkInstance().onWindowFocusChanged(this, hasFocus);
    }
}
