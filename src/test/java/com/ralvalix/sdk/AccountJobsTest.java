/*
 * Drives the SDK's login and registration dialogs by resource name and checks the outcome in
 * toasts, recorded callback events, the yyrh preferences, the SQLite user table and static
 * Constants. Each test runs init before it opens a form, and puts the server's answer with
 * server.put before the click that sends the request. A local refusal is shown by request(...)
 * staying null. Server answers arrive asynchronously and are awaited.
 */
package com.ralvalix.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvalix.constant.Constants;
import com.ralvalix.ui.BaseDialog;
import com.ralvalix.ui.ProgressDialogHelper;
import com.ralvalix.ui.WebDialog;
import com.ralvalix.ui.widget.FloatMenu;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import static com.evmevex.h5.game.test.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, quick login, account and phone registration, the agreement page, the progress dialog. */
public class AccountJobsTest extends SdkTestBase {

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Waits through Ui.await until the newest toast equals text, for toasts that follow an
     * asynchronous server answer.
     */
    void awaitToast(String text) {
        await(() -> text.equals(toast()));
    }

    SharedPreferences saved() {
        return activity.getSharedPreferences("yyrh", 0);
    }

    @Test
    public void loginFormLogsInSavesAndShowsTheFloatMenu() throws Exception {
        BaseDialog form = login();
        // Dismissed dialogs stay in Robolectric's shown list, so the progress dialog is found by
        // its label rather than by isShowing; get() fails the test if it never appeared.
        Dialog progress = ShadowDialog.getShownDialogs().stream()
                .filter(d -> find(d.getWindow().getDecorView(), TextView.class, "请稍候...") != null).findFirst().get();
        assertFalse(progress.isShowing());
        assertFalse(form.isShowing());
        assertTrue(request("/api/account_login").matches(".*uname=alice.*") && request("/api/account_login").contains("pwd=secret1"));
        assertEquals("alice", Constants.username);
        assertEquals("t1", Constants.token);
        assertEquals("LOGIN", Constants.loginState);
        assertEquals("secret1", saved().getString("password", ""));
        // Flags 0 open the existing database read-write without creating it, so the test sees the
        // file that the login wrote.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("yyrh_sdk.db").getPath(), null, 0);
        Cursor row = db.rawQuery("select name, pwd from user", null);
        assertTrue(row.moveToFirst());
        assertEquals("alice", row.getString(0));
        // a salted hash, not the password
        assertTrue(row.getString(1), row.getString(1).matches("[A-Za-z0-9+/=]{24}:[A-Za-z0-9+/=]{44}"));
        row.close();
        db.close();
        // The default init answer from setUp enables the float menu, so a successful login
        // attaches it to the activity's window.
        assertNotNull(find(activity.getWindow().getDecorView(), FloatMenu.class, null));
        // The field is static, so reflection reads it with get(null), with no instance.
        Field held = ProgressDialogHelper.class.getDeclaredField("activity");
        held.setAccessible(true);
        assertNull("the progress dialog lets its activity go", held.get(null));
    }

    @Test
    public void loginFormRefusals() {
        init();
        sdk.login(activity, this);
        BaseDialog form = shown(BaseDialog.class);
        // Only the password is filled, so the empty-account check answers locally and no request
        // is made.
        type(form, "login_pwd_edit", "secret1");
        click(form, "login_btn");
        assertEquals("请输入账号", toast());
        assertNull(request("/api/account_login"));
        // A refusal with code 1 shows the server's msg as the toast and leaves the form open.
        server.put("/api/account_login", "{\"code\":1,\"msg\":\"密码错误\"}");
        type(form, "login_account_edit", "alice");
        click(form, "login_btn");
        awaitToast("密码错误");
        assertTrue(form.isShowing());
        // With the test server stopped, the same click gets the network-failure toast instead of a
        // server message.
        server.server.stop(0);
        click(form, "login_btn");
        awaitToast("网络连接失败，请检查网络");
        // Neither refusal nor the failed connection reaches a login callback, so only the init
        // event is recorded.
        assertTrue(events.toString(), events.contains("init") && events.size() == 1);
    }

    @Test
    public void quickLoginWithTheSavedAccount() {
        saved().edit().putString("username", "bob").putString("password", "pw1234").commit();
        server.put("/api/account_login", USER);
        init();
        sdk.login(activity, this);
        AlertDialog confirm = shown(AlertDialog.class);
        assertEquals("账号：bob", shadowOf(confirm).getMessage().toString());
        // A saved account makes login show the login form with a confirm over it; declining closes
        // only the confirm.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(confirm.isShowing());
        assertTrue(shown(BaseDialog.class).isShowing());

        sdk.login(activity, this);
        BaseDialog form = shown(BaseDialog.class);
        confirm = shown(AlertDialog.class);
        // Accepting sends the saved password, and on success both the confirm and the form under
        // it close.
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        await(() -> events.contains("login:u1"));
        assertTrue(request("/api/account_login").contains("pwd=pw1234"));
        assertFalse(confirm.isShowing());
        assertFalse(form.isShowing());
    }

    /**
     * Opens the login form and switches it to the account registration content; the returned
     * dialog is still that same BaseDialog.
     */
    BaseDialog registerForm() {
        init();
        sdk.login(activity, this);
        BaseDialog form = shown(BaseDialog.class);
        click(form, "login_register_btn");
        return form;
    }

    @Test
    public void accountRegistrationWithThePrefilledAccount() {
        BaseDialog form = registerForm();
        String account = ((EditText) view(form, "reg_account_edit")).getText().toString();
        // The form prefills an account of yyrh plus seven lowercase letters or digits, and a
        // seven-character password.
        assertTrue(account.matches("yyrh[a-z0-9]{7}"));
        assertEquals(7, ((EditText) view(form, "reg_pwd_edit")).getText().length());
        server.put("/api/register", USER);
        click(form, "reg_compete_btn");
        await(() -> events.contains("login:u1"));
        assertEquals("注册成功，请截图保存账号和密码", toast());
        assertFalse(form.isShowing());
        assertEquals(account, saved().getString("username", ""));
        assertTrue(request("/api/register").contains("uname=" + account));
        assertNotNull(find(activity.getWindow().getDecorView(), FloatMenu.class, null));
    }

    @Test
    public void accountRegistrationRulesInOrderThenRefusalAndBack() {
        BaseDialog form = registerForm();
        String[][] cases = {{"", "123456", "请先阅读并同意用户协议"}, {"", "123456", "请输入账号"},
                {"12345678", "123456", "账号不能为纯数字"}, {"abcdef", "", "请输入密码"},
                {"abcde", "123456", "账号长度需为6-20位"}, {"abcdef", "12345", "密码长度需为6-20位"}};
        // The box is unchecked only for the first case, whose empty account is still refused for
        // the agreement, so that check comes first; every later case breaks exactly one rule.
        for (int i = 0; i < cases.length; i++) {
            ((CheckBox) view(form, "cb_register")).setChecked(i > 0);
            type(form, "reg_account_edit", cases[i][0]);
            type(form, "reg_pwd_edit", cases[i][1]);
            click(form, "reg_compete_btn");
            assertEquals(cases[i][2], toast());
        }
        assertNull(request("/api/register"));
        server.put("/api/register", "{\"code\":1,\"msg\":\"账号已存在\"}");
        // The last case left the account abcdef and the box checked, so a valid password passes
        // every rule and the request goes out.
        type(form, "reg_pwd_edit", "123456");
        click(form, "reg_compete_btn");
        awaitToast("账号已存在");
        assertTrue(form.isShowing());
        click(form, "reg_back_btn");
        assertNotNull(view(form, "login_btn"));
    }

    BaseDialog phoneForm() {
        BaseDialog form = registerForm();
        click(form, "reg_phone_btn");
        return form;
    }

    @Test
    public void phoneRegistrationWithCodeCountdown() {
        BaseDialog form = phoneForm();
        type(form, "et_user_phone", "13800000000");
        server.put("/api/send_code", "{\"code\":0,\"msg\":\"ok\"}");
        Button codeButton = (Button) view(form, "btn_get_code");
        codeButton.performClick();
        awaitToast("验证码发送成功");
        assertTrue(request("/api/send_code").contains("phone=13800000000") && request("/api/send_code").contains("action=register"));
        assertFalse(codeButton.isEnabled());
        // idleFor advances Robolectric's clock and runs the tasks that fall due; after 1 s the
        // label reads 5, a digit and s (such as 59s), and after 61 s in all the button is enabled
        // again with its label restored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(codeButton.getText().toString().matches("5\\ds"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(codeButton.isEnabled());
        assertEquals("获取验证码", codeButton.getText().toString());

        type(form, "et_user_code", "4321");
        type(form, "et_user_pwd", "pw4321");
        server.put("/api/phone_register", USER);
        click(form, "et_reg_compete_btn");
        await(() -> events.contains("login:u1"));
        // the embedded key does not load, so the secret goes empty; the code goes as typed
        assertTrue(request("/api/phone_register").matches("(.*&)?secret=(&.*)?") && request("/api/phone_register").contains("code=4321"));
        assertFalse(form.isShowing());
        assertEquals("13800000000", saved().getString("username", ""));
        assertEquals("pw4321", saved().getString("password", ""));
    }

    @Test
    public void phoneRegistrationRulesEyeAndClose() {
        BaseDialog form = phoneForm();
        type(form, "et_user_phone", "138");
        click(form, "btn_get_code");
        assertEquals("请输入正确的手机号", toast());
        String[][] cases = {{"138", "pw4321", "4321", "请输入正确的手机号"}, {"13800000000", "12345", "4321", "密码不能少于6位"},
                {"13800000000", "pw4321", "432", "请输入正确的验证码"}, {"13800000000", "pw4321", "4321", "请先阅读并同意用户协议"}};
        ((CheckBox) view(form, "cb_register")).setChecked(false);
        // The box stays unchecked in every case, yet the first three get field messages, so phone,
        // password and code are checked before the agreement, unlike on the account form.
        for (String[] c : cases) {
            type(form, "et_user_phone", c[0]);
            type(form, "et_user_pwd", c[1]);
            type(form, "et_user_code", c[2]);
            click(form, "et_reg_compete_btn");
            assertEquals(c[3], toast());
        }
        assertNull(request("/api/send_code"));
        assertNull(request("/api/phone_register"));
        EditText pwd = (EditText) view(form, "et_user_pwd");
        // The eye button flips the password field between shown and masked on each click.
        click(form, "down_eye_btn");
        assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        click(form, "down_eye_btn");
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(form, "close_btn");
        assertNotNull(view(form, "reg_compete_btn"));
    }

    @Test
    public void agreementLabelsOpenTheProtocolPage() {
        BaseDialog form = registerForm();
        click(form, "tv_tip");
        assertEquals(server.url() + "/protocol.html", pageUrl(shown(WebDialog.class)));
        // Dismissed so that the next shown call cannot return this dialog in place of the one the
        // phone form opens.
        shown(WebDialog.class).dismiss();
        click(form, "reg_phone_btn");
        click(form, "tv_tip");
        assertEquals(server.url() + "/protocol.html", pageUrl(shown(WebDialog.class)));
    }
}
