/*
 * Runs the app end to end in one Robolectric test: it serves stubs/cdn on port 8765 and routes the
 * CDN host there. It then launches LaunchActivity from a launcher intent and polls until that
 * activity starts another one. It builds MainActivity from that intent and watches its dialogs.
 * Each poll goes through print, which idles the main looper, prints the flattened screen only when
 * it changed, and sleeps 20 ms.
 */
package com.evmevex.h5.game.test;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.BindException;
import java.util.List;

import stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host (README: mvn -B test -Dtest=AppHost): starts the stand-in server
 * from stubs/ on port 8765 (or uses one already running there), maps the CDN host to it, creates
 * LaunchActivity as the launcher icon does, runs it until it hands over, then creates MainActivity
 * with that intent, printing what each screen shows as it goes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private static final int PORT = 8765;
    /**
     * Text of the last screen printed, shared by both activities' polls so unchanged screens are
     * skipped.
     */
    private String lastScreen = "";

    @Test
    public void run() throws Exception {
        try {
            // A BindException means the port is taken; the run carries on as if a server already
            // listens there.
            StubServer.start(PORT, new File("stubs/cdn"));
        } catch (BindException e) {
            System.out.println("using the stand-in server already on port " + PORT);
        }
        // Must run before any activity opens a connection, since CdnHost installs the JVM-wide
        // https handler.
        CdnHost.mapTo(PORT);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, LaunchActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class, launcher).create();
        System.out.println("LaunchActivity:" + describe(launch.get().getWindow().getDecorView()));
        launch.start().postCreate(null).resume().visible();
        Intent next = null;
        // Up to 300 polls of at least 20 ms each, so about 6 seconds or more before giving up.
        for (int i = 0; i < 300 && next == null; i++) {
            print("LaunchActivity", launch.get().getWindow().getDecorView());
            // Returns the intent of the first startActivity call not yet consumed, which ends the
            // loop.
            next = shadowOf(launch.get()).getNextStartedActivity();
        }
        System.out.println("LaunchActivity:" + describe(launch.get().getWindow().getDecorView()));
        if (next == null) {
            System.out.println("LaunchActivity did not hand over");
            return;
        }
        System.out.println("LaunchActivity started " + next.getComponent().getShortClassName()
                + " with preloadPath=" + next.getStringExtra("preloadPath"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        System.out.println("MainActivity shows the game: " + shadowOf(mainWebView(main.get())).getLastLoadedUrl());
        // About 2 seconds of polling; only dialogs still showing are listed, and an empty string
        // means none is open.
        for (int i = 0; i < 100; i++) {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            StringBuilder views = new StringBuilder();
            for (Dialog dialog : dialogs) {
                if (dialog.isShowing()) {
                    views.append(" [dialog:").append(describe(dialog.getWindow().getDecorView())).append(" ]");
                }
            }
            print("MainActivity", views.toString());
        }
    }

    /**
     * Relies on MainActivity passing its WebView to setContentView, which makes it the content
     * frame's first child.
     */
    private static android.webkit.WebView mainWebView(MainActivity activity) {
        return (android.webkit.WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void print(String name, View root) throws InterruptedException {
        print(name, describe(root));
    }

    /*Prints the screen when it changed, after letting the main looper run.*/
    private void print(String name, String screen) throws InterruptedException {
        // Runs tasks posted to the main thread, such as callbacks handed back from worker threads,
        // before the screen is compared.
        shadowOf(Looper.getMainLooper()).idle();
        if (!screen.equals(lastScreen)) {
            System.out.println(name + ":" + screen);
            lastScreen = screen;
        }
        Thread.sleep(20);
    }

    /**
     * Flattens a view tree into text, and a hidden view yields nothing for its whole subtree. A
     * visible group holding a TextView reading Loading and a ProgressBar at 30 of 100 gives the
     * quoted Loading followed by (progress 30/100).
     */
    private static String describe(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof ProgressBar && ((ProgressBar) view).getMax() > 0) {
            ProgressBar bar = (ProgressBar) view;
            return " (progress " + bar.getProgress() + "/" + bar.getMax() + ")";
        }
        if (view instanceof ImageView) {
            return " <image>";
        }
        // Checked before TextView because EditText is a TextView; an empty field shows its hint
        // instead.
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            return " [" + (edit.getText().length() > 0 ? edit.getText() : edit.getHint()) + "]";
        }
        if (view instanceof TextView) {
            return " \"" + ((TextView) view).getText() + "\"";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(describe(group.getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
