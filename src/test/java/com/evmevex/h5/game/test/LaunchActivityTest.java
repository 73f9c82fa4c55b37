/*
 * Runs LaunchActivity under Robolectric against a local TestServer that holds the CDN files,
 * checking which files each update fetches, what lands in the preload directory and what the
 * screen shows. setUp serves a body for every resource, each test writes the version files with
 * cdnFiles, launch runs the launcher until it starts the next activity or shows the failure text,
 * and paths lists the requested files for comparison. gameDir and started carry the results into
 * the assertions.
 */
package com.evmevex.h5.game.test;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.evmevex.h5.game.test.Ui.await;
import static com.evmevex.h5.game.test.Ui.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    static final String DIR = "/Client/web/stable/";
    /**
     * resVersions in cdnFiles matches these by position: 0 loading.jpg, 1 logo.png, 2 bg.jpg, 3
     * hero.png, 4 lang.json.
     */
    static final String[] RES = {"assets/module/Loading/loading.jpg", "assets/module/Login/logo.png",
            "assets/module/Login/bg.jpg", "assets/module/Role/hero.png", "assets/config/lang.json"};
    TestServer cdn;
    File gameDir;
    LaunchActivity activity;
    Intent started;

    @Before
    public void setUp() throws Exception {
        cdn = new TestServer();
        // The server listens on an ephemeral port, which CdnHost is given so launcher requests
        // reach it.
        CdnHost.mapTo(cdn.server.getAddress().getPort());
        // Where the assertions look for downloads; preloadPath points at its parent Update
        // directory.
        gameDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Update/" + LaunchActivity.getFileDirByUrl());
        for (String key : RES) {
            // Each body is "new " plus the key, e.g. "new assets/config/lang.json", so a written
            // file shows it came from the server.
            cdn.put(DIR + "resource/" + key, "new " + key);
        }
    }

    /** the CDN's version_config.js and its files; resVersions: the CDN's version of each of RES */
    void cdnFiles(String proto, String code, String res, String merged, String force, String... resVersions) throws Exception {
        // The arguments fill the config's versions and flag, e.g. proto "2" gives proto_version
        // "js/protobuf-bundles.min.js?v=2", and force becomes force_loading.
        cdn.put(DIR + "version_config.js", "var proto_version = \"js/protobuf-bundles.min.js?v=" + proto
                + "\";\nvar code_version = \"js/main.min.js?v=" + code + "\";\nvar res_version = \"" + res
                + "\";\nvar merged_version = \"merged.js?v=" + merged + "\";\nvar force_loading = \"" + force + "\";\n");
        // Bodies carry the version, e.g. "code2", so a written file can be traced to the config
        // that listed it.
        cdn.put(DIR + "js/protobuf-bundles.min.js", "proto" + proto);
        cdn.put(DIR + "js/main.min.js", "code" + code);
        cdn.put(DIR + "merged.js", "merged" + merged);
        JSONObject json = new JSONObject();
        // resVersions needs at least five entries or indexing fails.
        for (int i = 0; i < RES.length; i++) {
            json.put(RES[i], resVersions[i]);
        }
        cdn.put(DIR + "resource/resource_version.json", json.toString());
    }

    String text() {
        return ((TextView) activity.findViewById(R.id.textView)).getText().toString();
    }

    /** starts the launcher and runs it until it hands over or fails */
    void launch() {
        // Cleared so paths covers only this launch.
        cdn.requests.clear();
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        started = null;
        // getNextStartedActivity hands out each intent once, so it is stored, and the first clause
        // keeps later polls from losing it.
        await(() -> started != null || (started = shadowOf(activity).getNextStartedActivity()) != null || text().startsWith("更新失败"));
    }

    List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (String request : cdn.requests) {
            // Drops the DIR prefix and the body after the first space, e.g.
            // "/Client/web/stable/merged.js " gives "merged.js".
            paths.add(request.substring(DIR.length(), request.indexOf(' ')));
        }
        return paths;
    }

    @Test
    public void firstStartDownloadsWhatChanged() throws Exception {
        // All code and resource versions at 2, force_loading "0", and nothing downloaded before.
        cdnFiles("2", "2", "2", "2", "0", "2", "2", "2", "2", "2");
        launch();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/Update/", started.getStringExtra("preloadPath"));
        assertEquals("正在进入游戏..", text());
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        // The bar ends full at 2.
        assertEquals(2, bar.getMax());
        assertEquals(2, bar.getProgress());
        // logo.png and bg.jpg never update, loading.jpg not while force_loading is "0"
        assertEquals(Arrays.asList("version_config.js", "js/protobuf-bundles.min.js", "js/main.min.js", "merged.js",
                "resource/resource_version.json", "resource/" + RES[3], "resource/" + RES[4]), paths());
        assertEquals("code2", read(new File(gameDir, "js/main.min.js")));
        assertEquals("new " + RES[3], read(new File(gameDir, "resource/" + RES[3])));
        // loading.jpg stays unwritten while force_loading is "0".
        assertFalse(new File(gameDir, "resource/" + RES[0]).exists());
        // The config is stored byte for byte as the CDN answered it.
        assertEquals(new String(cdn.answers.get(DIR + "version_config.js")), read(new File(gameDir, "version_config.js")));
        // Holds the CDN version of each resource that was downloaded.
        JSONObject written = new JSONObject(read(new File(gameDir, "update_resource.json")));
        assertEquals("2", written.getString(RES[3]));
        assertEquals("2", written.getString(RES[4]));
    }

    @Test
    public void nextStartWithNothingNewGoesStraightIn() throws Exception {
        cdnFiles("2", "2", "2", "2", "0", "2", "2", "2", "2", "2");
        launch();
        // The second start with unchanged CDN files fetches only version_config.js.
        launch();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Arrays.asList("version_config.js"), paths());
    }

    @Test
    public void cdnErrorOrNoCdnEndsInFailureAfterRetries() throws Exception {
        cdn.status = 500;
        // With every answer forced to 500, the launcher makes five requests before failing and
        // puts the status in the message.
        launch();
        assertEquals("更新失败，请检查网络并重启游戏(500)", text());
        assertEquals(5, cdn.requests.size());
        // With the server stopped the failure is a connection error, and the message carries no
        // status.
        cdn.server.stop(0);
        launch();
        assertEquals("更新失败，请检查网络并重启游戏", text());
    }

    @Test
    public void preloadOlderThanAssetsIsClearedFirst() throws Exception {
        // mkdirs on resource also creates gameDir, which must exist before the local
        // version_config.js is written.
        File stale = new File(gameDir, "resource/stale.png");
        stale.getParentFile().mkdirs();
        new FileOutputStream(stale).close();
        try (FileOutputStream cfg = new FileOutputStream(new File(gameDir, "version_config.js"))) {
            // A local config with res_version "0" against the CDN's "1"; the stray file must be
            // gone afterwards.
            cfg.write("var proto_version = \"a\";var code_version = \"b\";var res_version = \"0\";".getBytes());
        }
        cdnFiles("1", "1", "1", "1", "0", "1", "1", "1", "1", "1");
        launch();
        assertFalse(stale.exists());
    }

    @Test
    public void changedMergedIsFetchedWhenOnlyProtoChangedBesideIt() throws Exception {
        // Proto and merged at 2, code at 1: merged.js is fetched and main.min.js is not.
        cdnFiles("2", "1", "1", "2", "0", "1", "1", "1", "1", "1");
        launch();
        assertTrue(paths().contains("merged.js"));
        assertFalse(paths().contains("js/main.min.js"));
        assertEquals("merged2", read(new File(gameDir, "merged.js")));
        assertTrue(started != null);
    }

    @Test
    public void loadingImageUpdatesOnlyWhenForced() throws Exception {
        // force_loading "1" and res_version "2", with loading, logo and bg at 2 and the rest at 1:
        // besides the two lists only loading.jpg is fetched.
        cdnFiles("1", "1", "2", "1", "1", "2", "2", "2", "1", "1");
        launch();
        assertEquals(Arrays.asList("version_config.js", "resource/resource_version.json", "resource/" + RES[0]), paths());
    }

    @Test
    public void resourceOnlyTheCdnListsIsDownloadedAndRecorded() throws Exception {
        cdnFiles("1", "1", "2", "1", "0", "1", "1", "1", "1", "1");
        JSONObject remote = new JSONObject(new String(cdn.answers.get(DIR + "resource/resource_version.json")));
        // Adds a key RES lacks, so the download must follow the CDN's list rather than a fixed
        // set.
        cdn.put(DIR + "resource/resource_version.json", remote.put("assets/new.png", "2").toString());
        cdn.put(DIR + "resource/assets/new.png", "new png");
        launch();
        assertEquals("new png", read(new File(gameDir, "resource/assets/new.png")));
        assertEquals("2", new JSONObject(read(new File(gameDir, "update_resource.json"))).getString("assets/new.png"));
    }

    @Test
    public void malformedResourceListFailsWithoutMarkingTheUpdate() throws Exception {
        cdnFiles("1", "1", "2", "1", "0", "1", "1", "1", "1", "1");
        // Not JSON, so the update fails and version_config.js is never written.
        cdn.put(DIR + "resource/resource_version.json", "<html>");
        launch();
        assertEquals("更新失败，请检查网络并重启游戏", text());
        assertFalse(new File(gameDir, "version_config.js").exists());
    }

    @Test
    public void gameFilesComeFromPreloadElseAssets() throws Exception {
        // A downloaded main.min.js is placed in gameDir, and MainActivity is started directly with
        // preloadPath.
        new File(gameDir, "js").mkdirs();
        try (FileOutputStream js = new FileOutputStream(new File(gameDir, "js/main.min.js"))) {
            js.write("downloaded".getBytes());
        }
        Intent intent = new Intent().putExtra("preloadPath", RuntimeEnvironment.getApplication().getFilesDir() + "/Update/");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        String game = "https://static.launcher-cdn.example/Client/web/stable/";
        ViewGroup content = main.findViewById(android.R.id.content);
        assertEquals(game + "index.html", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        // The ?v query is ignored: the file comes from the preload directory when present, else
        // from the packaged assets, and URLs outside the game base give null.
        WebResourceResponse preloaded = main.loadGameFile(game + "js/main.min.js?v=2");
        assertEquals("downloaded", new String(preloaded.getData().readAllBytes()));
        WebResourceResponse asset = main.loadGameFile(game + "merged.js?v=1");
        assertTrue(new String(asset.getData().readAllBytes()).startsWith("var merged = {version: 1"));
        assertEquals(null, main.loadGameFile("https://other.example/x.js"));
    }
}
