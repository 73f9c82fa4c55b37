/*
 * Test base in which the test class itself is every SDK callback, each appending a string such as
 * login:u1 to events, which the tests wait on. setUp nulls the SDK's static singletons and points
 * the manifest metadata at a fresh TestServer with a default init answer. It then builds a plain
 * activity with the permissions granted. Helpers find dialogs, views and requests by name. init
 * must run before login, and an answer must be put on the server before the action that requests
 * it.
 */
package com.ralvalix.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.evmevex.h5.game.test.TestServer;
import com.ralvalix.api.ServerApi;
import com.ralvalix.constant.Constants;
import com.ralvalix.sdk.callback.ExitCallback;
import com.ralvalix.sdk.callback.InitCallback;
import com.ralvalix.sdk.callback.LoginCallback;
import com.ralvalix.sdk.callback.LogoutCallback;
import com.ralvalix.sdk.callback.PayCallback;
import com.ralvalix.ui.BaseDialog;
import com.ralvalix.ui.WebDialog;
import com.ralvalix.util.ResourceUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.evmevex.h5.game.test.Ui.await;
import static org.robolectric.Shadows.shadowOf;

/** An activity calling SDKEntry as a game does, against an in-test SDK server; the callbacks are recorded in events. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase implements InitCallback, LoginCallback, LogoutCallback, PayCallback, ExitCallback {
    /**
     * A successful login answer for user u1 with the real name unbound; onLoginSuccess records it
     * as login:u1.
     */
    static final String USER = "{\"code\":0,\"msg\":\"ok\",\"data\":{\"user_id\":\"u1\",\"uname\":\"alice\",\"token\":\"t1\",\"real_name_bound\":false}}";
    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Callbacks may append from other threads while the test reads; a copy-on-write list gives
     * each read a stable snapshot.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    TestServer server;
    Activity activity;
    SDKEntry sdk;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Float menu on and real name off by default; a test calls initAnswer again before init to
        // change them.
        initAnswer(true, false);
        // The SDK takes its base URL from this metadata key, so every request goes to the test
        // server.
        meta().putString("yyrh_server_url", server.url());
        // Static fields outlive a test, so the SDK singletons and the pay extras are nulled to
        // keep one test's state from reaching the next.
        for (Object[] field : new Object[][]{{SDKEntry.class, "instance"}, {SdkHelper.class, "instance"},
                {ServerApi.class, "payExtMap"}, {ServerApi.class, "payExtParam"}}) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        Constants.loginState = "";
        Constants.channelTag = "";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        // Created after the reset, so this is a fresh instance.
        sdk = SDKEntry.getSdkInstance();
    }

    /**
     * The test app's metadata, changed in place; values set before init are the ones the SDK
     * reads.
     */
    Bundle meta() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.evmevex.h5.game.test").applicationInfo.metaData;
    }

    void initAnswer(boolean floatMenu, boolean realName) {
        // For example, initAnswer(true, false) answers with float_menu true and real_name false in
        // data.
        server.put("/api/init", "{\"code\":0,\"msg\":\"ok\",\"data\":{\"float_menu\":" + floatMenu + ",\"real_name\":" + realName + "}}");
    }

    void init() {
        sdk.initSdk(activity, this, true);
        // initSdk shows a WebDialog at once; dismissing it keeps later shown(WebDialog.class)
        // lookups from returning it.
        shown(WebDialog.class).dismiss();
        sdk.setSDKLogoutListener(activity, this);
        // The init answer arrives asynchronously, so this waits for the init callback.
        await(() -> events.contains("init"));
    }

    /** init, then the login form filled in and sent, answered with USER */
    BaseDialog login() {
        init();
        sdk.login(activity, this);
        BaseDialog form = shown(BaseDialog.class);
        server.put("/api/account_login", USER);
        type(form, "login_account_edit", "alice");
        type(form, "login_pwd_edit", "secret1");
        click(form, "login_btn");
        await(() -> events.contains("login:u1"));
        return form;
    }

    /** the newest showing dialog of that type, once the main looper has run what is posted */
    static <T extends Dialog> T shown(Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches from the end, because dismissed dialogs stay in the list; returns null when no
        // dialog of the type is showing.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) {
                return type.cast(dialogs.get(i));
            }
        }
        return null;
    }

    View view(Dialog dialog, String id) {
        // Ids are resolved by name through ResourceUtil against the activity's resources.
        return dialog.findViewById(ResourceUtil.getId(activity, id));
    }

    void click(Dialog dialog, String id) {
        view(dialog, id).performClick();
    }

    /** a button of an AlertDialog, whose dismiss is posted to the main looper */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void type(Dialog dialog, String id, String text) {
        ((EditText) view(dialog, id)).setText(text);
    }

    /** the body of the newest request to path, or null */
    String request(String path) {
        String body = null;
        // Records hold the path, a space, then the body; the loop keeps the last match, so the
        // newest request wins, and the space stops a path from matching a longer one that begins
        // with it.
        for (String request : server.requests) {
            if (request.startsWith(path + " ")) {
                body = request.substring(path.length() + 1);
            }
        }
        return body;
    }

    /** the first view of that type under root, or one whose text is the given text */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // Depth-first, parent before children; a text match is exact and casts the view to
        // TextView.
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String pageUrl(Dialog dialog) {
        // The first WebView in the dialog, and the URL Robolectric last recorded it loading.
        return shadowOf(find(dialog.getWindow().getDecorView(), WebView.class, null)).getLastLoadedUrl();
    }

    /**
     * Each callback records its kind and its argument, such as initFailed:msg, so tests match on
     * exact strings.
     */
    @Override public void onInitSuccess(String msg) { events.add("init"); }
    @Override public void onInitFailed(String msg) { events.add("initFailed:" + msg); }
    @Override public void onInitError(String msg) { events.add("initError:" + msg); }
    @Override public void onLoginSuccess(String userId) { events.add("login:" + userId); }
    @Override public void onLoginFailed(String msg) { events.add("loginFailed:" + msg); }
    @Override public void onLogoutSuccess() { events.add("logout"); }
    @Override public void onPaySuccess(String msg) { events.add("paid:" + msg); }
    @Override public void onPayFailed(String msg) { events.add("payFailed:" + msg); }
    @Override public void onExit(boolean exit) { events.add("exit:" + exit); }
}
