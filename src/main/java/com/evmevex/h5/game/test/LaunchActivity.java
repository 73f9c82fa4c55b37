/*
 * Runs at app launch to bring a locally cached copy of a web game up to date with a remote static
 * host, then hands off to MainActivity. It downloads version_config.js and compares its proto,
 * code, resource and merged versions with the cached copy, or with the bundled asset copy when
 * nothing is cached. It then walks a fixed chain: protobuf bundle, main script, merged bundle,
 * resource manifest, and each changed resource file. Each network step runs on its own new thread
 * and posts the next step back to the UI thread, so stages run one after another. The version
 * fields, the shared retry counter, the update list and its index carry state between steps; on
 * success the new config and manifest are written into the cache and MainActivity receives the
 * cache path.
 */
package com.evmevex.h5.game.test;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Every downloaded file lives under preloadPath followed by the host-derived directory from
 * getFileDirByUrl; each step rebuilds that directory string rather than storing it.
 */
public class LaunchActivity extends Activity {
    /**
     * Static so that the static getFileDirByUrl can read it. It is the segment after Client/web/
     * in every remote URL and in the cache directory name, so changing it switches both the remote
     * source and the local cache folder.
     */
    public static String apk_version = "stable";
    /**
     * Merged resource manifest built by CheckFileUpdateList: for each kept key, the remote version
     * when it changed and the local one otherwise. writeCfgAfterDownLoad saves it as
     * update_resource.json.
     */
    JSONObject jsonDeal;
    /**
     * Status line that each stage and each failure path overwrites.
     */
    private TextView txt_load;
    /**
     * Counts downloaded files, not bytes; its maximum is reset to the number of queued files.
     */
    private ProgressBar pbar;

    /**
     * 游戏相关:地址和路径
     */
    private String gameUrl = "https://static.launcher-cdn.example/Client/web/android/index.html";
    /**
     * Base for versioned scripts and resource files; version strings from the config are appended
     * to it as relative paths, as in mainUrl plus proto_version.
     */
    private String mainUrl = "https://static.launcher-cdn.example/Client/web/android/";
    /**
     * Ends in ?v= so callers can append a seconds timestamp, giving each manifest request a
     * distinct URL.
     */
    private String resUrl = "https://static.launcher-cdn.example/Client/web/android/resource/resource_version.json?v=";
    /**
     * Set in onCreate to the app's internal files directory plus /Update/. It is empty before
     * then, so no path-building step may run earlier.
     */
    private String preloadPath = "";
    /**
     * Manifest keys whose remote version differs from the local one, in the order the local JSON
     * yields them; downLoadResUpdate fetches them one at a time.
     */
    private ArrayList<String> updateList = new ArrayList<>();
    /**
     * Position in updateList of the next file to fetch; advanced only on the UI thread after a
     * file has been fully written.
     */
    private int downloadIndex = 0;

    /**
     * Retry counter shared by every download stage. Each failure increments it and re-enters the
     * same method, and each success resets it to 0, so the next stage starts with a fresh budget.
     */
    private int requestTime = 0;

    /**
     * Replaced in onCreate by a per-channel name; for example, channel 3 gives
     * assets/module/Login/logo_3.png. The same applies to the two paths below.
     */
    public String logoUrl = "assets/module/Login/logo.png";

    public String loadingUrl = "assets/module/Loading/loading.jpg";

    public String loginUrl = "assets/module/Login/bg.jpg";


    /**
     * Versions parsed by getNewData from the freshly downloaded config.
     */
    String proto_version = "";
    String code_version = "";
    String res_version = "";
    String merged_version = "";

    /**
     * Versions parsed by getOldData from the cached config, or from the bundled one when none is
     * cached. Each is compared with its new counterpart to decide which stages run.
     */
    String proto_version_old = "";
    String code_version_old = "";
    String res_version_old = "";
    String merged_version_old = "";

    /**
     * Set by getStrFromFile when a requested file is not yet cached. It makes
     * downloadResVersionCheck fetch and compare the manifest even when res_version is unchanged.
     */
    public boolean firstOpen = false;

    /**
     * Set from force_loading in the new config; while false, manifest keys containing loading.jpg
     * are left out of the comparison.
     */
    public boolean needUpdateLoading = false;


    /**
     * Order matters here. URLs are rebuilt first, then the brought-to-front check may end the
     * activity early, and preloadGame starts only after preloadPath and the views exist, because
     * every stage reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With apk_version "stable", all three URLs point at the Client/web/stable/ folder on the
        // host, replacing the android segment used in the field initialisers.
        this.gameUrl = "https://static.launcher-cdn.example/Client/web/" + this.apk_version + "/index.html";
        this.mainUrl = "https://static.launcher-cdn.example/Client/web/" + this.apk_version + "/";
        this.resUrl = "https://static.launcher-cdn.example/Client/web/" + this.apk_version + "/resource/resource_version.json?v=";

        String channelID = "0";

        try {
            String packageName = getPackageName();
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // Any failure here, such as a null metaData or a missing key (null, then toString), is
            // swallowed and leaves channelID at "0".
            channelID = appInfo.metaData.get("yyrh_gameChannelID").toString();
        } catch (Exception e) {
        }

        this.logoUrl = "assets/module/Login/logo_" + channelID + ".png";
        this.loadingUrl = "assets/module/Loading/loading_" + channelID + ".jpg";
        this.loginUrl = "assets/module/Login/bg_" + channelID + ".jpg";
        Log.d("launcher", "onCreate:logo " + this.logoUrl);
        Log.d("launcher", "onCreate:loading " + this.loadingUrl);
        Log.d("launcher", "onCreate:login " + this.loginUrl);

        Intent intent = getIntent();
        // The system sets this flag when the launch only brought an existing task forward. In that
        // case the activity closes at once, without touching files or the network.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0){
            finish();
            return;
        }
        // The trailing slash is needed: getFileDirByUrl returns a path with no leading slash, and
        // the two are joined by plain concatenation.
        this.preloadPath = getApplicationContext().getFilesDir().getAbsolutePath()+"/Update/";
        Log.d("test", "onCreate: "+getApplicationContext().getFilesDir().getAbsolutePath());




        setContentView(R.layout.activity_launch);
        this.txt_load = findViewById(R.id.textView);
        txt_load.setText("正在校验文件..");
        this.pbar = findViewById(R.id.progressBar);
        pbar.setMax(100);
        pbar.setProgress(0);
        // Stays hidden until CheckFileUpdateList finds files to download.
        pbar.setVisibility(View.INVISIBLE);

        this.preloadGame();
    }




    /**
     * 提前下载游戏数据
     */
    private void preloadGame() {


        //目录不存在则创建一个目录
        checkFileIsOld();
        // checkFileIsOld runs before this because it may delete the whole version directory; the
        // mkdirs calls below then rebuild it along with its js and resource subfolders.
        boolean fileOrDirCreateSuccess = false;
        String urlDir = getFileDirByUrl();
        urlDir = this.preloadPath + urlDir;
        File urlDirFile = new File(urlDir);
        File jsDirFile = new File(urlDir + "/js");
        File resDirFile = new File(urlDir + "/resource");
        if (!urlDirFile.exists()){
           fileOrDirCreateSuccess = urlDirFile.mkdirs();
        }else{
            fileOrDirCreateSuccess = true;
        }
        if (!jsDirFile.exists()){
            fileOrDirCreateSuccess = jsDirFile.mkdirs();
        }
        if (!resDirFile.exists()){
            fileOrDirCreateSuccess = resDirFile.mkdirs();
        }
        // The flag holds the result of the last directory step that ran. A failure only changes
        // the status text, and the config download still starts.
        if (!fileOrDirCreateSuccess){
            txt_load.setText("创建目录失败");
        }
        // Seconds since the epoch, appended as the v query so each config request has a different
        // URL.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String configUrl = "https://static.launcher-cdn.example/Client/web/"+apk_version+"/version_config.js?v=";
        downloadVersionConfig(configUrl+timestamp, urlDir);


    }

    /**
     * 由链接返回路径名
     */
    static String getFileDirByUrl() {
        // Only the part up to the last slash is kept, so the file name does not matter. With
        // apk_version "stable", the scheme separator becomes a slash, giving https/ followed by
        // the host and Client/web/stable/. Any remaining colon, such as a port separator, becomes
        // #0A, so the result can be used as a relative directory path.
        String gameUrl = "https://static.launcher-cdn.example/Client/web/"+apk_version+"/NAindex.html";
        gameUrl = gameUrl.substring(0, gameUrl.lastIndexOf('/') + 1);
        gameUrl = gameUrl.replaceFirst("://", "/").replace(":", "#0A");
        return gameUrl;
    }

    /**
     * 获取复制在assets里面的资源
     */
    public String getFromAssets(String fileName) {
        // Reads a file from the game/ folder of the APK assets and joins its lines with no
        // separator, so line breaks are dropped. It returns an empty string on any failure, and
        // callers treat that as a missing file.
        try {
            InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open("game/" + fileName));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            StringBuilder Result = new StringBuilder("");
            while ((line = bufReader.readLine()) != null)
                Result.append(line);
            bufReader.close();
            return Result.toString();
        } catch (Exception e) {
        }
        return "";
    }



    /**
     * 从预缓存目录读取文件内容
     */
    public String getFromPreLoadDir(String path) {
        // Same line-joining read as getFromAssets, but from an absolute path on disk; a missing or
        // unreadable file yields an empty string.
        try {
            FileInputStream fis = new FileInputStream(path);
            InputStreamReader inputReader = new InputStreamReader(fis);
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            StringBuilder Result = new StringBuilder("");
            while ((line = bufReader.readLine()) != null) {
                Result.append(line);
            }
            bufReader.close();
            return Result.toString();
        } catch (Exception e) {
        }
        return "";
    }


    /**
     * Prefers the copy in the cached version directory and falls back to the bundled asset only
     * when that file is absent, marking firstOpen. For example, on a first launch
     * version_config.js is not cached yet, so the bundled copy is returned and firstOpen becomes
     * true.
     */
    public String getStrFromFile(String fileName){
        String urlDir = getFileDirByUrl();
        urlDir = this.preloadPath + urlDir;
        String res = "";
        if (!new File(urlDir+fileName).exists()) {
            this.firstOpen = true;
            //加载资源
            Log.d("测试",fileName+" 不存在");
            res = getFromAssets(fileName);
        } else {
            //加载资源
            res = getFromPreLoadDir(urlDir+fileName);
        }
        return res;
    }


    /***
     * 下载js文件
     * ***/
    public void downloadProtoJs(String JsUrl, String targetDir) {
        // Any previous copy is deleted first because the stream below opens in append mode. Each
        // retry calls this method again, so a partial file from a failed attempt is removed before
        // the next one writes.
        String filePath = targetDir;
        filePath = filePath+"js/protobuf-bundles.min.js";
        Log.d("proto", "downloadProtoJs: "+JsUrl);
        File file = new File(filePath);
        if (file.exists()) {
            boolean isDelete = file.delete();
            if (isDelete) {
                Log.d("file", "downloadProtoJs: 目录已存在，删除成功");
            }
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;

                try {
                    URL url = new URL(JsUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    // Connect and each blocking read wait up to 10000 ms before the exception path
                    // and its retry logic take over.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.connect();

                    int responseCode = conn.getResponseCode();

                    // Only HTTP 200 counts as success; any other code goes to the retry branch,
                    // and the code is shown in the final error text.
                    if(responseCode == HttpURLConnection.HTTP_OK){
                        is = conn.getInputStream();
                        fos = new FileOutputStream(file, true);

                        byte[] bys = new byte[4096];
                        int len = -1;
                        while((len = is.read(bys)) != -1){
                            fos.write(bys, 0, len);
                        }
                        fos.close();
                        if(is != null){
                            is.close();
                        }
                        if(conn != null){
                            conn.disconnect();
                        }
                        // Reset before the next stage is chosen, so that stage gets its own retry
                        // budget.
                        requestTime = 0;
                        // Next stage: the main script if code_version changed; otherwise the
                        // merged bundle if merged_version changed; otherwise the resource manifest
                        // check.
                        if(!code_version_old.equals(code_version)){
                            LaunchActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    txt_load.setText("校验文件完成..");
                                    String urlDir = getFileDirByUrl();
                                    urlDir = preloadPath + urlDir;
                                    downloadMainJs(mainUrl+code_version, urlDir);
                                }
                            });
                        }else{
                            LaunchActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //校验资源版本文件
                                    String urlDir = getFileDirByUrl();
                                    urlDir = preloadPath + urlDir;
                                    String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
                                    if(!merged_version.equals(merged_version_old)){
                                        downloadMerge(mainUrl+merged_version, urlDir);
                                    }else{
                                        downloadResVersionCheck(resUrl+timestamp, urlDir);
                                    }
                                }
                            });
                        }

                    } else {
                        // Starting from 0, the checks at 0, 1 and 2 retry and the check at 3 gives
                        // up, so this stage gets four attempts in all before the error is shown.
                        if (requestTime < 3) {
                            requestTime++;
                            // Called from the worker thread, this starts a fresh worker at once,
                            // with no delay, and lets the current one end.
                            downloadProtoJs(JsUrl, targetDir);
                        }else{
                            LaunchActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String str = "更新失败，请检查网络并重启游戏";
                                    str = str+"("+responseCode+")";
                                    txt_load.setText(str);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Connection, timeout and I/O failures draw on the same budget as a bad
                    // response code.
                    if (requestTime < 3) {
                        requestTime++;
                        downloadProtoJs(JsUrl, targetDir);
                    }else{
                        LaunchActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txt_load.setText("更新失败，请检查网络并重启游戏");
                            }
                        });
                    }
                } finally {
                    // Closes whatever a failure left open; on success the streams were already
                    // closed above.
                    try {
                        // 关闭资源
                        if (fos != null) {
                            fos.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Each attempt gets its own new thread. The method returns at once, and the chain
        // continues from the callbacks.
        Thread thread = new Thread(runnable);
        thread.start(); //启动线程执行下载任务
    }

    /***
     * 下载js文件
     * ***/
    public void downloadMainJs(String JsUrl, String targetDir) {
        // Same pattern as downloadProtoJs, but it stores js/main.min.js. It is reached either
        // directly from the config check or after the protobuf bundle.
        String filePath = targetDir;
        filePath = filePath+"js/main.min.js";
        Log.d("proto", "downloadProtoJs: "+JsUrl);
        File file = new File(filePath);
        if (file.exists()) {
            boolean isDelete = file.delete();
            if (isDelete) {
                Log.d("file", "downloadProtoJs: 目录已存在，删除成功");
            }
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;

                try {
                    URL url = new URL(JsUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.connect();

                    int responseCode = conn.getResponseCode();

                    if(responseCode == HttpURLConnection.HTTP_OK){
                        is = conn.getInputStream();
                        fos = new FileOutputStream(file, true);

                        byte[] bys = new byte[4096];
                        int len = -1;
                        while((len = is.read(bys)) != -1){
                            fos.write(bys, 0, len);
                        }
                        fos.close();
                        if(is != null){
                            is.close();
                        }
                        if(conn != null){
                            conn.disconnect();
                        }
                        requestTime = 0;
                        // With merged_version unchanged, the chain goes straight to the resource
                        // manifest check; otherwise the merged bundle comes next.
                        if(merged_version.equals(merged_version_old)){
                            LaunchActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //校验资源版本文件
                                    String urlDir = getFileDirByUrl();
                                    urlDir = preloadPath + urlDir;
                                    String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
                                    downloadResVersionCheck(resUrl+timestamp, urlDir);
                                }
                            });
                        }else{
                            LaunchActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    txt_load.setText("校验文件完成..");
                                    String urlDir = getFileDirByUrl();
                                    urlDir = preloadPath + urlDir;
                                    downloadMerge(mainUrl+merged_version, urlDir);
                                }
                            });
                        }

                    } else {
                        // Same four-attempt budget as downloadProtoJs: retries at counter values
                        // 0, 1 and 2, then the error.
                        if (requestTime < 3) {
                            requestTime++;
                            downloadMainJs(JsUrl, targetDir);
                        }else{
                            LaunchActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String str = "更新失败，请检查网络并重启游戏";
                                    str = str+"("+responseCode+")";
                                    txt_load.setText(str);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (requestTime < 3) {
                        requestTime++;
                        downloadMainJs(JsUrl, targetDir);
                    }else{
                        LaunchActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txt_load.setText("更新失败，请检查网络并重启游戏");
                            }
                        });
                    }
                } finally {
                    try {
                        // 关闭资源
                        if (fos != null) {
                            fos.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start(); //启动线程执行下载任务
    }


    /***
     * 下载资源合集文件
     */
    public void downloadMerge(String JsUrl, String targetDir) {
        // Stores merged.js at the top of the version directory. As the last script stage, on
        // success it leads to the resource manifest check.
        String filePath = targetDir;
        filePath = filePath + "merged.js";
        Log.d("proto", "downloadProtoJs: " + JsUrl);
        File file = new File(filePath);
        if (file.exists()) {
            boolean isDelete = file.delete();
            if (isDelete) {
                Log.d("file", "downloadProtoJs: 目录已存在，删除成功");
            }
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;

                try {
                    URL url = new URL(JsUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.connect();

                    int responseCode = conn.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        is = conn.getInputStream();
                        fos = new FileOutputStream(file, true);

                        byte[] bys = new byte[4096];
                        int len = -1;
                        while ((len = is.read(bys)) != -1) {
                            fos.write(bys, 0, len);
                        }
                        fos.close();
                        if (is != null) {
                            is.close();
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                        requestTime = 0;

                        LaunchActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //校验资源版本文件
                                String urlDir = getFileDirByUrl();
                                urlDir = preloadPath + urlDir;
                                String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
                                downloadResVersionCheck(resUrl + timestamp, urlDir);
                            }
                        });

                    } else {
                        // The test here is <= 3, so the checks at 0 through 3 all retry and this
                        // stage gets five attempts before the error.
                        if (requestTime <= 3) {
                            requestTime++;
                            downloadMerge(JsUrl, targetDir);
                        } else {
                            LaunchActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String str = "更新失败，请检查网络并重启游戏";
                                    str = str + "(" + responseCode + ")";
                                    txt_load.setText(str);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (requestTime <= 3) {
                        requestTime++;
                        downloadMerge(JsUrl, targetDir);
                    } else {
                        LaunchActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txt_load.setText("更新失败，请检查网络并重启游戏");
                            }
                        });
                    }
                } finally {
                    try {
                        // 关闭资源
                        if (fos != null) {
                            fos.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start(); //启动线程执行下载任务
    }


    /***
     * 下载version_config.js文件版本配置文件
     * ***/
    public void downloadVersionConfig(String JsUrl, String targetDir) {
        // Saves the remote config as vcfgtemp.js rather than over version_config.js, so the
        // previous versions stay readable for comparison. The temp file replaces the cached config
        // only in writeCfgAfterDownLoad, once every stage has finished.
        String filePath = targetDir;
        filePath = filePath+"vcfgtemp.js";
        File file = new File(filePath);
        if (file.exists()) {
            boolean isDelete = file.delete();
            if (isDelete) {
                Log.d("file", "downloadProtoJs: 目录已存在，删除成功");
            }
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;

                try {
                    URL url = new URL(JsUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.connect();

                    int responseCode = conn.getResponseCode();

                    if(responseCode == HttpURLConnection.HTTP_OK){
                        is = conn.getInputStream();
                        fos = new FileOutputStream(file, true);

                        byte[] bys = new byte[4096];
                        int len = -1;
                        while((len = is.read(bys)) != -1){
                            fos.write(bys, 0, len);
                        }
                        fos.close();
                        if(is != null){
                            is.close();
                        }
                        if(conn != null){
                            conn.disconnect();
                        }
                        requestTime = 0;
                        //配置文件需要更新再启动对应文件版本检测
                        if(checkNeedUpdate()){
                            LaunchActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    txt_load.setText("校验文件完成..");
                                    String urlDir = getFileDirByUrl();
                                    urlDir = preloadPath + urlDir;
                                    // Picks the first changed item in the fixed order proto, code,
                                    // merged. Each of those stages then checks the later items
                                    // itself, so the chain reaches every changed one.
                                    if(!proto_version.equals(proto_version_old)){
                                        downloadProtoJs(mainUrl + proto_version, urlDir);
                                    }else if(!code_version.equals(code_version_old)){
                                        downloadMainJs(mainUrl + code_version, urlDir);
                                    }else if(!merged_version_old.equals(merged_version)){
                                        downloadMerge(mainUrl + merged_version, urlDir);
                                    }
                                }
                            });
                        }else{
                            // No script version changed, so only the resource versions remain to
                            // check.
                            LaunchActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //校验资源版本文件
                                    String urlDir = getFileDirByUrl();
                                    urlDir = preloadPath + urlDir;
                                    String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
                                    downloadResVersionCheck(resUrl+timestamp, urlDir);
                                }
                            });
                        }

                    } else {
                        // Five attempts in all, as in downloadMerge.
                        if (requestTime <= 3) {
                            requestTime++;
                            downloadVersionConfig(JsUrl, targetDir);
                        }else{
                            LaunchActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String str = "更新失败，请检查网络并重启游戏";
                                    str = str+"("+responseCode+")";
                                    txt_load.setText(str);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (requestTime <= 3) {
                        requestTime++;
                        downloadVersionConfig(JsUrl, targetDir);
                    }else{
                        LaunchActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txt_load.setText("更新失败，请检查网络并重启游戏");
                            }
                        });
                    }
                } finally {
                    try {
                        // 关闭资源
                        if (fos != null) {
                            fos.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start(); //启动线程执行下载任务
    }

    /**
     * 检查res_version 看是否需要更新资源目录文件
     * **/
    public void downloadResVersionCheck(String JsUrl, String targetDir){
        // Skip path: with res_version unchanged and firstOpen still false, no manifest is fetched.
        // The config is swapped in and MainActivity starts at once.
        if(res_version_old.equals(res_version) && !firstOpen){
            LaunchActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txt_load.setText("正在进入游戏..");
                    writeCfgAfterDownLoad();
                    Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
                    // MainActivity gets the cache root through the preloadPath extra, and finish
                    // then removes this launcher from the back stack.
                    intent.putExtra("preloadPath", preloadPath);
                    startActivity(intent);
                    finish();
                }
            });
            return;
        }
        String filePath = targetDir;
        // The remote manifest goes to a temp name so the cached update_resource.json stays intact
        // as the local side of the comparison in CheckFileUpdateList.
        filePath = filePath + "update_resource_temp.json";
        File file = new File(filePath);
        if (file.exists()) {
            boolean isDelete = file.delete();
            if (isDelete) {
                Log.d("file", "downloadProtoJs: 目录已存在，删除成功");
            }
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;

                try {
                    URL url = new URL(JsUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.connect();

                    int responseCode = conn.getResponseCode();


                    if(responseCode== HttpURLConnection.HTTP_OK){
                        is = conn.getInputStream();
                        fos = new FileOutputStream(file, true);

                        byte[] bys = new byte[4096];
                        int len = -1;
                        while((len = is.read(bys)) != -1){
                            fos.write(bys, 0, len);
                        }
                        fos.close();
                        if(is != null){
                            is.close();
                        }
                        if(conn != null){
                            conn.disconnect();
                        }
                        requestTime = 0;
                        // Runs on this worker thread; it parses both manifests and posts either
                        // entry to the game or the file downloads.
                        CheckFileUpdateList(); //检测需要更新的文件
                    } else {
                        // Re-entering repeats the skip test at the top, which gives the same
                        // answer, and then deletes the partial temp file before the next of the
                        // five attempts.
                        if (requestTime <= 3) {
                            requestTime++;
                            downloadResVersionCheck(JsUrl, targetDir);
                        }else{
                            LaunchActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String str = "更新失败，请检查网络并重启游戏";
                                    str = str+"("+responseCode+")";
                                    txt_load.setText(str);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (requestTime <= 3) {
                        requestTime++;
                        downloadResVersionCheck(JsUrl, targetDir);
                    }else{
                        LaunchActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txt_load.setText("更新失败，请检查网络并重启游戏");
                            }
                        });
                    }
                } finally {
                    try {
                        // 关闭资源
                        if (fos != null) {
                            fos.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start(); //启动线程执行下载任务
    }

    /**
     * Must run after vcfgtemp.js has been written. The old side comes through getStrFromFile, so
     * with no cached version_config.js the bundled one is used and firstOpen is set. res_version
     * is not part of this decision; downloadResVersionCheck handles it.
     */
    private boolean checkNeedUpdate(){
        String urlDir = getFileDirByUrl();
        urlDir = this.preloadPath+urlDir;
        String cfgFromAsset = getStrFromFile("version_config.js");
        String cfgFromTemp = getFromPreLoadDir(urlDir+"vcfgtemp.js");
        Log.d("main",cfgFromAsset);
        Log.d("main",cfgFromTemp);
        Log.d("main", String.valueOf(!cfgFromAsset.equals(cfgFromTemp)));
        //解析读取到的新旧version_config配置
        getOldData(cfgFromAsset);
        getNewData(cfgFromTemp);
        // For example, old code version a and new code version b give true even when proto and
        // merged match, which starts the script stages.
        if(code_version_old.equals(code_version) && proto_version_old.equals(proto_version) && merged_version_old.equals(merged_version)){
            return false;//代码资源版本完全一致，不需要更新资源文件夹
        }else{
            return true;
        }
    }

    /**
     * Called on the UI thread just before MainActivity starts. Deleting the old file first lets
     * renameTo move the temp config into its place, so the next launch compares against what was
     * just installed.
     */
    private void writeCfgAfterDownLoad(){
        String urlDir = getFileDirByUrl();
        urlDir = this.preloadPath+urlDir;
        File oldCfg = new File(urlDir+"version_config.js");
        File tempCfg = new File(urlDir+"vcfgtemp.js");
        if(oldCfg.exists()){
            oldCfg.delete();
        }
        tempCfg.renameTo(oldCfg);

        // With res_version unchanged, the cached manifest is left as it is and jsonDeal is not
        // written.
        if(res_version_old.equals(res_version)){
            return;
        }
        //更新资源目录！！！！最后处理！！！！
        try {
            // jsonDeal is non-null here because this point needs res_version to differ, and then
            // downloadResVersionCheck cannot take its skip path, so CheckFileUpdateList has run in
            // this launch.
            File file = new File(urlDir+"update_resource.json");
            if (!file.exists()) {
                file.createNewFile();
            }
            // The stream is not in append mode, so the earlier manifest is overwritten; a write
            // failure is only logged, and the caller still starts the game.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(jsonDeal.toString().getBytes());
            fos.flush();
            fos.close();
            Log.e("写入", "Successful");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("写入", "failure");
        }
    }

    /**
     * Parses the config by position. It splits on ';', reads entry 0 as proto, 1 as code, 2 as res
     * and 3 as merged, and strips each var prefix and every double quote. For example, var
     * proto_version = "p1";var code_version = "c1" sets proto_version_old to p1 and
     * code_version_old to c1. With fewer entries, the later fields keep their previous values.
     */
    private void getOldData(String old_cfg){
        String[] vers = old_cfg.split(";");
        if(vers.length > 0) {
            proto_version_old = vers[0].replace("var proto_version = \"","").replace("\"","");
            if(vers.length > 1) {
                code_version_old = vers[1].replace("var code_version = \"", "").replace("\"", "");
                if(vers.length > 2) {
                    res_version_old = vers[2].replace("var res_version = \"", "").replace("\"", "");
                    if(vers.length > 3) {
                        merged_version_old = vers[3].replace("var merged_version = \"", "").replace("\"", "");
                    }
                }
            }
        }
        Log.d("old_data", "getOldData: "+"\nproto_version_old = "+proto_version_old+"\ncode_version_old= "+code_version_old+"\nres_version_old = "+res_version_old+"\nmerged_version_old = "+merged_version_old);
    }

    /**
     * Same positional parse for the new config, plus an optional fifth entry, force_loading. "1"
     * turns needUpdateLoading on, "0" turns it off, and any other value leaves it unchanged.
     */
    private void getNewData(String new_cfg){
        String[] vers = new_cfg.split(";");
        if(vers.length > 0) {
            proto_version = vers[0].replace("var proto_version = \"","").replace("\"","");
            if(vers.length > 1) {
                code_version = vers[1].replace("var code_version = \"", "").replace("\"", "");
                if(vers.length > 2) {
                    res_version = vers[2].replace("var res_version = \"", "").replace("\"", "");
                    if(vers.length > 3) {
                        merged_version = vers[3].replace("var merged_version = \"", "").replace("\"", "");
                        if(vers.length > 4){
                            String force_loading = vers[4].replace("var force_loading = \"", "").replace("\"", "");
                            if(force_loading.equals("0")){
                                this.needUpdateLoading = false;
                            }
                            if(force_loading.equals("1")){
                                this.needUpdateLoading = true;
                            }
                        }
                    }
                }
            }
        }
        Log.d("new_data", "getOldData: "+"\nproto_version = "+proto_version+"\ncode_version = "+code_version+"\nres_version = "+res_version+"\nmerged_version = "+merged_version);
    }

    /**
     * The local side comes from the cached update_resource.json, or from the bundled one via
     * getStrFromFile when none is cached. The remote side is the temp file just downloaded.
     */
    public void CheckFileUpdateList(){
        String urlDir = getFileDirByUrl();
        urlDir = this.preloadPath+urlDir;
        String jsonRequest = getFromPreLoadDir(urlDir+"update_resource_temp.json");
        String jsonLocal = getStrFromFile("update_resource.json");
        jsonRequest = jsonRequest.replace("\\/","/");
        jsonLocal = jsonLocal.replace("\\/","/");
        // Rebuilt on every check, so keys from an earlier run do not carry over.
        jsonDeal = new JSONObject();
        try {
            JSONObject jObject_Req = new JSONObject(jsonRequest);
            JSONObject jObject_Local = new JSONObject(jsonLocal);
            //本地列表没有的新资源也要检查
            Iterator<String> itReq = jObject_Req.keys();
            // Keys present only remotely are added locally as JSON null, so the loop below visits
            // them; a non-null remote value never equals that placeholder, so they are queued. For
            // example, local {a:1} and remote {a:2,b:1} queue a as changed and b as new, with
            // jsonDeal {a:2,b:1}.
            while (itReq.hasNext()) {
                String key = itReq.next();
                if (!jObject_Local.has(key)) {
                    jObject_Local.put(key, JSONObject.NULL);
                }
            }
            Iterator<String> it = jObject_Local.keys();
            Log.d("old", "CheckFileUpdateList: "+jObject_Local.toString());
            Log.d("new", "CheckFileUpdateList: "+jObject_Req.toString());
            while (it.hasNext()) {
                String key = it.next();
                if(key == null ||"".equals(key)){
                    continue;
                }
                // Keys containing logo.png or bg.jpg are skipped outright, so they are neither
                // downloaded nor put into jsonDeal, and they are absent from the saved manifest.
                if(key.indexOf("logo.png")!=-1 || key.indexOf("bg.jpg")!=-1){
                    continue;
                }
                // loading.jpg keys follow the same rule unless the new config set force_loading to
                // 1.
                if(key.indexOf("loading.jpg")!=-1 && !this.needUpdateLoading){
                    continue;
                }
                // A key is queued only when the remote manifest has it with a different value;
                // keys found only locally keep their local value.
                if ((jObject_Req.has(key)) && (!jObject_Req.get(key).equals(jObject_Local.get(key)))) {
                    updateList.add(key);
                    jsonDeal.put(key, jObject_Req.get(key));
                } else {
                    jsonDeal.put(key, jObject_Local.get(key));
                }
            }
            Log.d("处理后列表", jsonDeal.toString());
            Log.d("更新列表", updateList.toString());
        } catch (Exception e) {
            e.printStackTrace();
            LaunchActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txt_load.setText("更新失败，请检查网络并重启游戏");
                }
            });
            return;
        }
        Log.d("uplist", "CheckFileUpdateList: "+updateList.toString());
        // An empty list means nothing differs, so the game starts after the config swap. Otherwise
        // the progress bar is sized to the file count and downloads begin at downloadIndex.
        if(updateList.size()==0){
            //资源无需更新直接进入游戏..
            LaunchActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txt_load.setText("正在进入游戏..");
                    writeCfgAfterDownLoad();
                    Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
                    intent.putExtra("preloadPath", preloadPath);
                    startActivity(intent);
                    finish();
                }
            });
        }else{
            LaunchActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //准备更新需要更新的文件
                    txt_load.setText("正在更新数据..(0/"+String.valueOf(updateList.size())+")");
                    pbar.setVisibility(View.VISIBLE);
                    pbar.setMax(updateList.size());
                    pbar.setProgress(0);
                    downLoadResUpdate();
                }
            });
        }
    }


    /**
     * Overridden so that every start from this activity, including the hand-off to MainActivity,
     * runs with no transition animation.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);

        overridePendingTransition(0,0);
    }

    @Override
    public void finish() {
        // Covers both the early finish in onCreate and the finish after the hand-off.
        super.finish();

        //移除切换动画
        overridePendingTransition(0,0);
    }

    /**
     * 更新资源文件
     * **/
    public void downLoadResUpdate(){
        // Fetches the single file at downloadIndex, and its UI-thread callback calls this method
        // again for the next file, so files arrive strictly one after another. Precondition:
        // downloadIndex is a valid position in updateList.
        String urlDir = getFileDirByUrl();
        urlDir = this.preloadPath+urlDir;
        // For a key assets/a.png with version 5 in jsonDeal, this requests mainUrl followed by
        // resource/assets/a.png?v=5.
        String fileUrl = mainUrl+"resource/"+updateList.get(downloadIndex)+"?v="+jsonDeal.optString(updateList.get(downloadIndex));
        // The local copy mirrors the key's relative path under the cache's resource folder.
        String filePath = urlDir+"resource/"+updateList.get(downloadIndex);
        File file = new File(filePath);
        String[] vers = filePath.split("/");
        filePath.replace(vers[vers.length-1],"");
        // mkdirs 在文件路径上创建目录(连同父目录)，随后的 delete 再删掉这个空目录
        File file2 = new File(filePath);
        if(!file2.exists()){
            file2.mkdirs();
        }
        // An older copy is removed because the stream appends; this also clears a partial file
        // left by a failed attempt before its retry.
        if (file.exists()) {
            file.delete();
        }


        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;

                try {
                    URL url = new URL(fileUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.connect();

                    int responseCode = conn.getResponseCode();

                    if(responseCode == HttpURLConnection.HTTP_OK){
                        is = conn.getInputStream();
                        fos = new FileOutputStream(file, true);

                        byte[] bys = new byte[4096];
                        int len = -1;
                        while((len = is.read(bys)) != -1){
                            fos.write(bys, 0, len);
                        }
                        fos.close();

                        if(is != null){
                            is.close();
                        }
                        if(conn != null){
                            conn.disconnect();
                        }
                        // The counter and the index change only here on the UI thread, and the
                        // next download starts from here. With three queued files, the third
                        // success makes downloadIndex 3, which equals the list size, so the game
                        // starts.
                        LaunchActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                requestTime = 0;
                                downloadIndex++;
                                txt_load.setText("正在更新数据..("+String.valueOf(downloadIndex)+"/"+String.valueOf(updateList.size())+")");
                                pbar.setProgress(downloadIndex);
                                if(downloadIndex >= updateList.size()) {
                                    //更新进度达到最后直接进入游戏
                                    txt_load.setText("正在进入游戏..");
                                    writeCfgAfterDownLoad();
                                    Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
                                    intent.putExtra("preloadPath", preloadPath);
                                    startActivity(intent);
                                    finish();
                                }else{
                                    downLoadResUpdate();
                                }
                            }
                        });


                    } else {
                        // A retry re-enters with the same downloadIndex, so the same file is
                        // fetched again; the budget applies per file because each success resets
                        // requestTime.
                        if (requestTime <= 3) {
                            requestTime++;
                            downLoadResUpdate();
                        }else{
                            LaunchActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String str = "更新失败，请检查网络并重启游戏";
                                    str = str+"("+responseCode+")";
                                    txt_load.setText(str);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (requestTime <= 3) {
                        requestTime++;
                        downLoadResUpdate();
                    }else{
                        LaunchActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txt_load.setText("更新失败，请检查网络并重启游戏");
                            }
                        });
                    }
                } finally {
                    try {
                        // 关闭资源
                        if (fos != null) {
                            fos.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start(); //启动线程执行下载任务
    }

    /**
     * 检查模板文件是不是旧的，是的话删掉资源目录下所有已经下载的资源
     * **/
    public void checkFileIsOld(){
        // Compares the third entry, res_version, of the bundled and cached configs as numbers. If
        // the bundled value is higher, the whole cached version directory is deleted, so later
        // reads fall back to the bundled config and manifest. For example, bundled 1.3 and cached
        // 1.2 delete it, while equal values keep it.
        String urlDir = getFileDirByUrl();
        urlDir = this.preloadPath+urlDir;
        String cfgFromAsset = getFromAssets("version_config.js");
        String cfgFromTemp = getFromPreLoadDir(urlDir+"version_config.js");
        // Returns without action when either file is missing or unreadable, since both of those
        // read as empty strings.
        if(cfgFromTemp.equals("") || cfgFromAsset.equals("")){
            return;
        }
        String[] vers_asset = cfgFromAsset.split(";");
        String res_version_a = vers_asset[2].replace("var res_version = \"","").replace("\"","");
        String[] vers_temp = cfgFromTemp.split(";");
        String res_version_t = vers_temp[2].replace("var res_version = \"","").replace("\"","");
        double res_a = Double.parseDouble(res_version_a);
        double res_t = Double.parseDouble(res_version_t);
        if(res_a > res_t){
            Log.d("资源处理", "删除所有已经下载的资源 "+res_a+" "+res_t);
            deleteDirectory(urlDir);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result delivered to this activity reruns the whole chain from preloadGame, whatever
        // the request and result codes.
        preloadGame();
    }

    /** 删除单个文件
     * @param  filePath    要删除的文件路径
     * @return 删除成功返回true，否则返回false
     */
    @Override
    public boolean deleteFile(String filePath) {
        // Overrides the Context method of the same name but takes a full path instead of a name
        // inside the app's files directory. It returns false for directories and for missing
        // paths.
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    /** 删除目录及目录下的文件
     * @param  filePath 要删除的目录的文件路径
     * @return  目录删除成功返回true，否则返回false
     */
    public boolean deleteDirectory(String filePath) {
        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File file = new File(filePath);
        // Missing paths and plain files return false without deleting anything.
        if (!file.exists() || (!file.isDirectory())) {
            return false;
        }
        // Deletes depth first, removing files directly and subdirectories by recursion. It stops
        // at the first failure, so the directory itself is kept whenever something inside it could
        // not be removed.
        boolean flag = true;
        File[] files = file.listFiles();
        // 遍历删除文件夹下的所有文件(包括子目录)
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag){
                    break; //如果删除失败，则跳出
                }
            } else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag){
                    break; //如果删除失败，则跳出
                }
            }
        }

        if (!flag){
            return false;
        }
        //删除当前空目录
        return file.delete();
    }


    /**
     * 删除单个文件或目录
     * @param   filePath    被删除目录的文件路径
     * @return  目录删除成功返回true，否则返回false
     */
    public boolean DeleteFolder(String filePath) {
        // A missing path returns false before any deletion is attempted.
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        } else {
            if (file.isFile()) {
                // 为文件时调用删除文件方法
                return deleteFile(filePath);
            } else {
                // 为目录时调用删除目录方法
                return deleteDirectory(filePath);
            }
        }
    }
}
