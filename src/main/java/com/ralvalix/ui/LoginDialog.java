/*
 * Fills the shared BaseDialog with the account login form. The login button logs in through
 * ServerApi; the register button switches the same BaseDialog to AccountRegisterDialog.
 */
package com.ralvalix.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.ralvalix.api.ServerApi;
import com.ralvalix.constant.Constants;
import com.ralvalix.sdk.SDKEntry;
import com.ralvalix.sdk.SdkHelper;
import com.ralvalix.sdk.callback.LoginCallback;
import com.ralvalix.util.ResourceUtil;
import com.ralvalix.util.StringUtils;
import com.ralvalix.util.ToastUtil;

/**
 * Keeps no state beyond the two edit fields found in the constructor, and each instance serves as
 * the click listener of both buttons.
 */
public class LoginDialog implements View.OnClickListener {
    private Context context;
    private BaseDialog dialog;
    private EditText accountEdit;
    private EditText pwdEdit;

    /**
     * Puts yyrh_login_dialog into the dialog in landscape and yyrh_login_dialog_protrait in
     * portrait, then looks up the fields and buttons; the lookups must follow setContentView
     * because findViewById searches the layout just set.
     */
    public LoginDialog(Context context, BaseDialog dialog) {
        this.context = context;
        this.dialog = dialog;
        dialog.setContentView(ResourceUtil.getLayout(context, "yyrh_login_dialog" + (Constants.isLandscape ? "" : "_protrait")));
        accountEdit = dialog.findViewById(ResourceUtil.getId(context, "login_account_edit"));
        pwdEdit = dialog.findViewById(ResourceUtil.getId(context, "login_pwd_edit"));
        dialog.findViewById(ResourceUtil.getId(context, "login_btn")).setOnClickListener(this);
        dialog.findViewById(ResourceUtil.getId(context, "login_register_btn")).setOnClickListener(this);
    }

    /**
     * Account login shared with the quick login: on success onSuccess runs (it closes the
     * caller's dialogs), then the SDK login callback, saveUser and the floating menu, as after a
     * registration. A failure shows the server's message.
     */
    public static void login(final Activity activity, final String account, final String pwd, final Runnable onSuccess) {
        ServerApi.accountLogin(activity, account, pwd, new LoginCallback() {
            @Override
            public void onLoginSuccess(String userId) {
                // Runs before the SDK callback, so the caller's dialog is already closed when the
                // game gets the user id; onSuccess must not be null.
                onSuccess.run();
                SDKEntry.getSdkInstance().loginCall.onLoginSuccess(userId);
                // Saves the account and password exactly as typed, not values returned by the
                // server.
                SdkHelper.getInstance(activity).saveUser(activity, account, pwd);
                SdkHelper.getInstance(activity).showFloatMenu(activity);
            }

            @Override
            public void onLoginFailed(String msg) {
                ToastUtil.show(activity, msg);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == ResourceUtil.getId(context, "login_btn")) {
            String account = accountEdit.getText().toString();
            String pwd = pwdEdit.getText().toString();
            // Only null or zero length is rejected, so a password of spaces is still sent; the
            // account is checked first, so with both empty only the account toast shows.
            if (StringUtils.isEmpty(account)) {
                ToastUtil.show(context, context.getString(ResourceUtil.getString(context, "yyrh_band_need_account")));
                return;
            }
            if (StringUtils.isEmpty(pwd)) {
                ToastUtil.show(context, context.getString(ResourceUtil.getString(context, "yyrh_band_need_pwd")));
                return;
            }
            // The cast needs the dialog's context to be an Activity; on failure this dialog stays
            // open and the server message is toasted.
            login((Activity) context, account, pwd, new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        } else if (vId == ResourceUtil.getId(context, "login_register_btn")) {
            // The new object is not stored and the window is not dismissed; the same BaseDialog is
            // handed on.
            new AccountRegisterDialog(context, dialog);
        }
    }
}
