/*
 * Turns the shared BaseDialog into an account-and-password registration form prefilled with random
 * credentials, then validates the input and registers through ServerApi. The back and
 * phone-register buttons pass the same BaseDialog to LoginDialog or PhoneRegisterDialog, which
 * replace its content. The agreement label opens a WebDialog. On success the dialog closes, the
 * SDK login callback receives the user id, the guest flag is cleared, the credentials are saved
 * and the floating menu appears.
 */
package com.ralvalix.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvalix.api.ServerApi;
import com.ralvalix.constant.Constants;
import com.ralvalix.util.DialogUtil;
import com.ralvalix.util.ResourceUtil;
import com.ralvalix.util.StringUtils;
import com.ralvalix.util.ToastUtil;
import com.ralvalix.sdk.SDKEntry;
import com.ralvalix.sdk.SdkHelper;
import com.ralvalix.sdk.callback.RegisterCallback;

public class AccountRegisterDialog
        implements View.OnClickListener {
    private Context context;
    private BaseDialog dialog;
    private Button backButton;
    private Button completeButton;
    private EditText accountEdit;
    private EditText pwdEdit;
    private CheckBox agreeCheckBox;
    private TextView tipView;
    private Button phoneButton;

    /**
     * The context must be an Activity, because register() and the success callback cast it.
     */
    public AccountRegisterDialog(Context context, BaseDialog dialog) {
        this.dialog = dialog;
        this.context = context;
        dialog.setContentView(ResourceUtil.getLayout(context, "yyrh_register_dialog" + (Constants.isLandscape ? "" : "_protrait")));
        backButton = dialog.findViewById(ResourceUtil.getId(context, "reg_back_btn"));
        completeButton = dialog.findViewById(ResourceUtil.getId(context, "reg_compete_btn"));
        accountEdit = dialog.findViewById(ResourceUtil.getId(context, "reg_account_edit"));
        pwdEdit = dialog.findViewById(ResourceUtil.getId(context, "reg_pwd_edit"));
        agreeCheckBox = dialog.findViewById(ResourceUtil.getId(context, "cb_register"));
        tipView = dialog.findViewById(ResourceUtil.getId(context, "tv_tip"));
        // setFlags sets only the underline flag and clears the rest, so anti-aliasing is turned
        // back on in the next line.
        tipView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tipView.getPaint().setAntiAlias(true);
        phoneButton=dialog.findViewById(ResourceUtil.getId(context,"reg_phone_btn"));
        // The account is prefilled with "yyrh" plus StringUtils.randomString(7), and the password
        // with randomString(7). The user can edit both before register validates them.
        accountEdit.setText("yyrh"+ StringUtils.randomString(7));
        pwdEdit.setText(StringUtils.randomString(7));
        backButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        tipView.setOnClickListener(this);
        phoneButton.setOnClickListener(this);
    }

    /**
     * Checks run in this order: agreement box, empty account, all-digit account, empty password,
     * then the length of each. The first failure shows a toast and returns without calling the
     * server.
     */
    private void register(final String account, final String pwd) {
        if (!agreeCheckBox.isChecked()) {
            ToastUtil.show(context, context.getString(ResourceUtil.getString(context, "yyrh_pls_checked_reg_tip")));
            return;
        }
        if (StringUtils.isEmpty(account)) {

            ToastUtil.show(context, context.getString(ResourceUtil.getString(context, "yyrh_band_need_account")));
            return;
        }
        // An account made only of digits, such as "12345678", is refused even if its length is
        // valid.
        if (StringUtils.isAllDigits(account)) {

            ToastUtil.show(context, context.getString(ResourceUtil.getString(context, "yyrh_acount_not_only_number")));
            return;
        }
        if (StringUtils.isEmpty(pwd)) {

            ToastUtil.show(context,context.getString(ResourceUtil.getString(context, "yyrh_band_need_pwd")));
            return;
        }
        // Both limits are inclusive. For example, a 6-character account passes, a 5-character one
        // fails, and 21 characters fail.
        if (account.length() < 6 || account.length() > 20) {

            ToastUtil.show(context,context.getString(ResourceUtil.getString(context, "yyrh_regist_account_error")));
            return;
        }
        if ((pwd.length() < 6) || (pwd.length() > 20)) {

            ToastUtil.show(context,context.getString(ResourceUtil.getString(context, "yyrh_regist_pwd_error")));
            return;
        }

        ServerApi.registerAccount((Activity) context, account, pwd, new RegisterCallback() {
            @Override
            public void onRegisterFailed(String msg) {
                ToastUtil.show(context, msg);
            }
            @Override
            public void onRegisterSuccess(String userid) {
                // shouldShowRegisterTip is asked before dismiss, while the dialog is still open.
                // The screenshot tip toast appears only when it returns true.
                if(DialogUtil.shouldShowRegisterTip(context,dialog)){
                    ToastUtil.show(context, context.getString(ResourceUtil.getString(context, "yyrh_register_screen_tip")));
                }
                dialog.dismiss();
                //直接执行登录回调
                SDKEntry.getSdkInstance().loginCall.onLoginSuccess(userid);
                // Cleared after the login callback, so a session that started as a guest counts as
                // a registered user from here on.
                Constants.isGuest=false;
                // The account and password go to saveUser exactly as submitted.
                SdkHelper.getInstance(context).saveUser(context, account, pwd);
                SdkHelper.getInstance(context).showFloatMenu((Activity) context);
            }
        });


    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == ResourceUtil.getId(context, "reg_compete_btn")) {
            register(accountEdit.getText().toString(), pwdEdit.getText().toString());
        } else if (vId == ResourceUtil.getId(context, "reg_back_btn")) {
            // Back reuses the same BaseDialog for the login form instead of opening a new window.
            new LoginDialog(context,dialog);
        } else if (vId == ResourceUtil.getId(context, "tv_tip")) {
            String url = Constants.baseUrl + "/protocol.html";
            WebDialog dialog = new WebDialog(context, ResourceUtil.getStyle(context, "yyrh_base_dialog"), "用户协议", url);
            dialog.show();
        }else if (vId == ResourceUtil.getId(context, "reg_phone_btn")) {
            // Switches this BaseDialog to the phone registration form, whose own close button
            // leads back here.
            new PhoneRegisterDialog(context,dialog);
        }
    }
}
