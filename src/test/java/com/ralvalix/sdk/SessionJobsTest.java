/*
 * Each test sets server answers or manifest metadata first, then calls the SDK entry points. It
 * checks the recorded events, static Constants, the URLs that WebDialogs load and the requests the
 * server saw. Asynchronous results are awaited, and dialogs and the float menu are found in the
 * activity's views and clicked as a player would. The channel test feeds channel events in through
 * the SDK's private channelCallback.
 */
package com.ralvalix.sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmevex.h5.game.test.MainActivity;
import com.ralvalix.constant.Constants;
import com.ralvalix.permission.PermissionRequest;
import com.ralvalix.ui.BaseDialog;
import com.ralvalix.ui.WebDialog;
import com.ralvalix.ui.widget.FloatMenu;
import com.yythird.base.ChannelSdkCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import static com.evmevex.h5.game.test.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Init, float menu, real-name, logout, exit, pay, role upload, the channel SDK, MainActivity's joins. */
public class SessionJobsTest extends SdkTestBase {
    /**
     * Formatted with the server URL, so the order's pay page also loads from the test server.
     */
    static final String ORDER = "{\"code\":0,\"msg\":\"ok\",\"data\":{\"order_id\":\"O1\",\"url\":\"%s/pay.html?order_id=O1\"}}";

    FloatMenu floatMenu() {
        return find(activity.getWindow().getDecorView(), FloatMenu.class, null);
    }

    /** unfolds the menu and taps the item with that title */
    static void tapItem(FloatMenu menu, String title) {
        // The first child unfolds the menu; an item's click lands on the parent of its title text.
        menu.getChildAt(0).performClick();
        ((View) find(menu, TextView.class, title).getParent()).performClick();
    }

    HashMap<String, Object> order() {
        HashMap<String, Object> order = new HashMap<>();
        order.put("amount", "6");
        return order;
    }

    @Test
    public void initAsksForMissingPermissionsThenSetsTheServerSwitches() {
        // Denied permissions make init ask for them before it calls the server.
        shadowOf(activity.getApplication()).denyPermissions(PERMISSIONS);
        sdk.initSdk(activity, this, true);
        WebDialog welcome = shown(WebDialog.class);
        // Closing the welcome page by its image starts the permission request.
        find(welcome.getWindow().getDecorView(), ImageView.class, null).performClick();
        assertFalse(welcome.isShowing());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // No init request goes out before the permission result, which is handed to the SDK's
        // fragment tagged yyrh_permission; one grant and one denial are enough for init to go on.
        assertNull(request("/api/init"));
        ((PermissionRequest.ResultFragment) activity.getFragmentManager().findFragmentByTag("yyrh_permission"))
                .onRequestPermissionsResult(1001, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        await(() -> events.contains("init"));
        assertTrue(request("/api/init").contains("game_code=h5game"));
        // The base URL comes from the metadata, and both switches come from the default init
        // answer.
        assertEquals(server.url(), Constants.baseUrl);
        assertTrue(Constants.floatMenuEnabled);
        assertFalse(Constants.realNameEnabled);
    }

    @Test
    public void initRefusedOrUnreachable() {
        // A code-1 answer gives onInitFailed with the server's msg and a toast; an unreachable
        // server gives onInitError with the network message.
        server.put("/api/init", "{\"code\":1,\"msg\":\"游戏参数错误\"}");
        sdk.initSdk(activity, this, true);
        await(() -> events.contains("initFailed:游戏参数错误"));
        assertEquals("游戏参数错误", ShadowToast.getTextOfLatestToast());
        server.server.stop(0);
        sdk.initSdk(activity, this, true);
        await(() -> events.contains("initError:网络连接失败，请检查网络"));
    }

    @Test
    public void floatMenuOpensUserCenterFollowsLifecycleHidesAndSwitchesAccount() {
        login();
        // Real name is off and the welcome page was dismissed, so login opens no WebDialog.
        assertNull(shown(WebDialog.class));
        FloatMenu menu = floatMenu();
        tapItem(menu, "用户中心");
        String url = pageUrl(shown(WebDialog.class));
        assertTrue(url, url.startsWith(server.url() + "/list.html?") && url.contains("game_code=h5game")
                && url.contains("gcp_code=gcp001") && url.contains("uname=alice"));
        // Pause hides the menu and resume shows it again.
        sdk.sdkOnPause(activity);
        assertEquals(View.GONE, menu.getVisibility());
        sdk.sdkOnResume(activity);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Hide detaches the menu from its parent; showFloatMenu adds it back, and sdkOnDestroy
        // removes it.
        tapItem(menu, "隐藏");
        assertNull(menu.getParent());
        SdkHelper.getInstance(activity).showFloatMenu(activity);
        sdk.sdkOnDestroy(activity);
        assertNull(floatMenu());
        SdkHelper.getInstance(activity).showFloatMenu(activity);
        // Switching account logs out and removes the menu.
        tapItem(floatMenu(), "切换账号");
        assertTrue(events.contains("logout"));
        assertNull(floatMenu());
    }

    @Test
    public void realNamePageAfterLoginWhenNotBound() {
        // Real name is on and USER is unbound, so login opens the bind page.
        initAnswer(true, true);
        login();
        String url = pageUrl(shown(WebDialog.class));
        assertTrue(url, url.startsWith(server.url() + "/user_info_bind.html?") && url.contains("uname=alice"));
    }

    @Test
    public void logoutClearsTheSessionAndTheNextLoginShowsTheForm() {
        login();
        sdk.logout();
        assertTrue(events.contains("logout"));
        assertEquals("", Constants.userId);
        assertEquals("", Constants.token);
        assertEquals("LOGOUT", Constants.loginState);
        assertNull(floatMenu());
        sdk.login(activity, this);
        // No quick-login confirm appears although login() had saved a password; the plain form
        // shows.
        assertNull(shown(AlertDialog.class));
        assertNotNull(view(shown(BaseDialog.class), "login_btn"));
    }

    @Test
    public void exitDialogCancelsOrExits() {
        init();
        sdk.exitGame(activity, this);
        AlertDialog exit = shown(AlertDialog.class);
        press(exit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(exit.isShowing());
        // Declining fires no exit:true.
        assertFalse(events.contains("exit:true"));
        sdk.exitGame(activity, this);
        press(shown(AlertDialog.class), DialogInterface.BUTTON_POSITIVE);
        assertTrue(events.contains("exit:true"));
    }

    @Test
    public void payShowsTheOrderPageOrFailsWithTheServersMessage() {
        login();
        server.put("/api/create_order", String.format(ORDER, server.url()));
        sdk.pay(order(), this, activity);
        // The order answer is handled off the test thread, so the pay page is awaited.
        await(() -> shown(WebDialog.class) != null);
        assertEquals(server.url() + "/pay.html?order_id=O1", pageUrl(shown(WebDialog.class)));
        assertNotNull(find(shown(WebDialog.class).getWindow().getDecorView(), TextView.class, "充值"));
        // uid is the user id from the login answer.
        assertTrue(request("/api/create_order").contains("amount=6") && request("/api/create_order").contains("uid=u1"));
        server.put("/api/create_order", "{\"code\":1,\"msg\":\"订单金额错误\"}");
        sdk.pay(order(), this, activity);
        // A code-1 order answer fails with the server's msg.
        await(() -> events.contains("payFailed:订单金额错误"));
    }

    @Test
    public void uploadUserInfoSendsOnlyWithoutEmptyValues() {
        init();
        // The first call has an empty fourth value and sends nothing; the second is complete, and
        // the count below proves that only one request went out.
        sdk.uploadUserInfo("enter", activity, "x", "2", "3", "", "5", "6", "7", "8", "9", "10", "11", "12");
        sdk.uploadUserInfo("enter", activity, "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12");
        await(() -> request("/api/upload_role") != null);
        assertTrue(request("/api/upload_role").contains("s1=1"));
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("/api/upload_role")).count());
    }

    @Test
    public void channelSdkLogsInPaysLogsOutExitsAndGetsTheLifecycle() throws Exception {
        // These flags, set before init, send the session calls through ChannelSDK.
        meta().putBoolean("yyrh_use_channel_sdk", true);
        meta().putBoolean("yyrh_use_pay_channel", true);
        meta().putString("yyrh_channel_name", "CH");
        init();
        server.put("/api/login", USER);
        // ChannelSDK answers at once with a token beginning channel-, which the SDK posts to
        // /api/login; no login form is shown.
        sdk.login(activity, this);
        await(() -> events.contains("login:u1"));
        assertTrue(request("/api/login").contains("token=channel-"));
        assertNull(shown(BaseDialog.class));

        // The SDK's private channel callback, taken by reflection so channel events can be fed in
        // as ChannelSDK would send them.
        Field field = SDKEntry.class.getDeclaredField("channelCallback");
        field.setAccessible(true);
        ChannelSdkCallback channel = (ChannelSdkCallback) field.get(sdk);
        channel.onSetChannelTagCallback("tag7");
        assertEquals("tag7", Constants.channelTag);
        HashMap<String, String> ext = new HashMap<>();
        ext.put("first_pay", "1");
        // The extra map and parameter are sent with the next order, together with the channel tag.
        channel.onPayExtParamCallback(ext, "ext9");
        server.put("/api/create_order", String.format(ORDER, server.url()));
        sdk.pay(order(), this, activity);
        // ChannelSDK.SDKPay answers unpaid, so the order ends in payFailed.
        await(() -> events.contains("payFailed:未支付"));
        String sent = request("/api/create_order");
        assertTrue(sent, sent.contains("pay_ext_param=ext9") && sent.contains("first_pay=1") && sent.contains("channel_tag=tag7"));

        sdk.logout();
        assertTrue(events.contains("logout"));
        sdk.exitGame(activity, this);
        assertTrue(events.contains("exit:true"));
        // A channel exit answer of false is passed on as exit:false.
        channel.onExiGameCallback(false, "cancel");
        assertTrue(events.contains("exit:false"));
        sdk.sdkOnPause(activity);
        // sdkOnPause is forwarded to ChannelSDK.onPause, whose entry under its log tag is the
        // latest one.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ChannelSDK(stand-in)");
        assertEquals("onPause", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void mainActivityInitsLogsInAndExitsThroughTheSdk() {
        // Building MainActivity runs its own init and login, which shows the login form.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        await(() -> shown(BaseDialog.class) != null);
        assertNotNull(view(shown(BaseDialog.class), "login_btn"));
        // Back opens the exit confirm; accepting it finishes the activity.
        main.onBackPressed();
        press(shown(AlertDialog.class), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }
}
