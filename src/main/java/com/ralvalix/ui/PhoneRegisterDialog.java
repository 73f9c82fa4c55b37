/*
 * Turns a shared BaseDialog into a phone-number registration form and handles its clicks. The
 * constructor loads the landscape or portrait layout, finds its views by resource name through
 * ResourceUtil and registers itself as the click listener for each button. onClick routes by view
 * id: it can request an SMS code, submit the registration, switch back to account registration,
 * open the user agreement, or toggle password visibility. When the server confirms a code was
 * sent, a 60-second countdown locks the code button. When registration succeeds, the dialog
 * closes, the SDK login callback receives the user id, the credentials are saved and the floating
 * menu is shown.
 */
package com.ralvalix.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvalix.api.ServerApi;
import com.ralvalix.constant.Constants;
import com.ralvalix.util.CryptoUtil;
import com.ralvalix.util.ResourceUtil;
import com.ralvalix.util.StringUtils;
import com.ralvalix.util.ToastUtil;
import com.ralvalix.sdk.SDKEntry;
import com.ralvalix.sdk.SdkHelper;

public class PhoneRegisterDialog
        implements View.OnClickListener {
    private Context context;
    private BaseDialog dialog;
    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText pwdEdit;
    private Button getCodeButton;
    private Button completeButton;
    private ImageView eyeButton;
    private CheckBox agreeCheckBox;
    private Button closeButton;
    private TextView tipView;
    private boolean passwordVisible = false;

    /**
     * The context must be an Activity, because the click handlers and the success callback cast it
     * to Activity.
     */
    public PhoneRegisterDialog(Context context,BaseDialog dialog) {
        this.context = context;
        this.dialog = dialog;
        // In portrait mode "_protrait" is appended to the layout name, so every id looked up below
        // must exist in both layouts or the later calls on that view will throw.
        dialog.setContentView(ResourceUtil.getLayout(context, "yyrh_phone_register_dialog"+(Constants.isLandscape?"":"_protrait")));
        phoneEdit = dialog.findViewById(ResourceUtil.getId(context, "et_user_phone"));
        codeEdit = dialog.findViewById(ResourceUtil.getId(context, "et_user_code"));
        pwdEdit = dialog.findViewById(ResourceUtil.getId(context, "et_user_pwd"));
        getCodeButton = dialog.findViewById(ResourceUtil.getId(context, "btn_get_code"));
        completeButton = dialog.findViewById(ResourceUtil.getId(context, "et_reg_compete_btn"));
        eyeButton = dialog.findViewById(ResourceUtil.getId(context, "down_eye_btn"));
        agreeCheckBox = dialog.findViewById(ResourceUtil.getId(context, "cb_register"));
        closeButton = dialog.findViewById(ResourceUtil.getId(context, "close_btn"));
        tipView = dialog.findViewById(ResourceUtil.getId(context, "tv_tip"));
        // setFlags replaces all paint flags with Paint.UNDERLINE_TEXT_FLAG, which clears
        // anti-aliasing, so anti-aliasing is turned back on in the next line.
        tipView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        this.tipView.getPaint().setAntiAlias(true);
        eyeButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        tipView.setOnClickListener(this);
        completeButton.setOnClickListener(this);
    }

    /**
     * Called only from the sendCode success callback. It disables the button and greys it out so
     * no second code can be requested until CodeCountDown.onFinish restores it.
     */
    private void startCountDown()
    {

        getCodeButton.setEnabled(false);
        getCodeButton.setText("60s");
        getCodeButton.setBackgroundResource(ResourceUtil.getDrawable(context, "yyrh_radius_grey_3dp"));
        // Runs for 60000 ms in total with one tick every 1000 ms.
        new CodeCountDown(60000L, 1000L).start();
    }


    /**
     * A non-static inner class, so it updates the enclosing dialog's getCodeButton and uses its
     * context directly.
     */
    class CodeCountDown extends CountDownTimer
    {

        public CodeCountDown(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }


        @Override
        public void onFinish()
        {
            // Undoes everything startCountDown changed: the button is enabled again, the
            // background turns back to green and the original label returns.
            getCodeButton.setEnabled(true);
            getCodeButton.setBackgroundResource(ResourceUtil.getDrawable(context, "yyrh_radius_green_3dp"));
            getCodeButton.setText(ResourceUtil.getString(context, "yyrh_get_phone_code"));
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // Integer division truncates, so 59400 ms remaining displays as "59s".
            getCodeButton.setText((millisUntilFinished / 1000) + "s");
        }

    }

    /**
     * Checks the phone, then the password, then the code, then the agreement box. The first failed
     * check shows a toast and returns before any network call is made.
     */
    private void register(Activity activity){
        String code = codeEdit.getText().toString();
        String phone = phoneEdit.getText().toString();
        String pwd = pwdEdit.getText().toString();
        // Any phone number shorter than 10 characters is rejected. There is no upper limit and no
        // digit check.
        if (phone.length() < 10 || StringUtils.isEmpty(phone)) {
            ToastUtil.show(context, context.getString(ResourceUtil.getString(context, "yyrh_pls_input_right_phone")));
            return;
        }
        // Passwords need at least 6 characters; for example, "abc12" is rejected.
        if (pwd.length() < 6 || StringUtils.isEmpty(pwd)) {
            ToastUtil.show(context, context.getString(ResourceUtil.getString(context, "yyrh_pwd_limit_6")));
            return;
        }
        // The SMS code needs at least 4 characters.
        if (code.length() < 4 || StringUtils.isEmpty(code))
        {
            ToastUtil.show(context,context.getString(ResourceUtil.getString(context, "yyrh_pls_input_right_code")));
            return;
        }
        if (!agreeCheckBox.isChecked()) {
            ToastUtil.show(context, context.getString(ResourceUtil.getString(context, "yyrh_pls_checked_reg_tip")));
            return;
        }
        String secretString="";

        try {
            // Phone and password are joined as "phone|pwd" and encrypted with the embedded public
            // key. Only this ciphertext and the plain code are passed to
            // ServerApi.registerByPhone.
            secretString=CryptoUtil.encryptByPublicKey("MIGfMA0GCScQUUg0TFUKHBGAD4LTOIXCpXOHtSL0pXa1BoiJzy3g3BPYoqPrlyF0DlWK33uWB2N+VlPqAOOuLCoST56asCls1dUhV0TVsisQLxUQmlM3wUJ5113dFsDWYQAL5BJnIVBiraiFtOhvPdA+LTQocwYNjrP4g7Zjmjz35qrKIbfz+Dmzn4xdGPRGUuPB5OcSmuruA8T+ymXGLNCN",phone+"|"+pwd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ServerApi.registerByPhone(activity,code,secretString, new PhoneRegisterDialog.RegisterListener() {
            @Override
            public void onSuccess(String userId) {
                // The dialog is dismissed before the SDK login callback fires, so the host
                // receives the user id after the form is gone.
                dialog.dismiss();
                //直接执行登录回调
                SDKEntry.getSdkInstance().loginCall.onLoginSuccess(userId);
                // The phone number is saved as the account name together with the password exactly
                // as typed.
                SdkHelper.getInstance(context).saveUser(context, phone, pwd);
                SdkHelper.getInstance(context).showFloatMenu((Activity) context);
            }

            @Override
            public void onFailure(String msg) {
                ToastUtil.show(context, msg);
            }
        });
    }


    private void sendCode(Activity activity, String phone, String action) {
        ServerApi.sendCode(activity, phone, action, new PhoneRegisterDialog.SendCodeListener() {

            @Override
            public void onSuccess(String msg) {
                startCountDown();
                ToastUtil.show(context, "验证码发送成功");
            }

            @Override
            public void onFailure(String msg) {
                ToastUtil.show(context, msg);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == ResourceUtil.getId(context, "btn_get_code")) {
            String phone = phoneEdit.getText().toString();
            // Only the length is checked here. register() checks the number again before
            // submitting.
            if (phone.length() < 10) {
                ToastUtil.show(context, context.getString(ResourceUtil.getString(context, "yyrh_pls_input_right_phone")));
                return;
            }
            // The literal action "register" is sent with the phone to ServerApi.sendCode.
            sendCode((Activity) context, phone, "register");
        } else if (vId == ResourceUtil.getId(context, "et_reg_compete_btn")) {
            register((Activity) context);
        } else if (vId == ResourceUtil.getId(context, "close_btn")) {
            // The close button does not dismiss anything. It reuses the same BaseDialog and
            // replaces its content with the account registration form.
            new AccountRegisterDialog(context,dialog);
        }else if (vId == ResourceUtil.getId(context, "tv_tip")) {
            String url = Constants.baseUrl + "/protocol.html";
            // This local variable shadows the dialog field. The agreement page at baseUrl +
            // "/protocol.html" opens in a separate WebDialog, and this form stays open underneath.
            WebDialog dialog = new WebDialog(context, ResourceUtil.getStyle(context, "yyrh_base_dialog"), "用户协议", url);
            dialog.show();
        } else if (vId == ResourceUtil.getId(context, "down_eye_btn")) {
            // passwordVisible records the current state. Showing the password switches the icon to
            // "yyrh_hide_pwd", and hiding it switches back to "yyrh_show_pwd".
            if(!passwordVisible){
                passwordVisible=true;
                pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                eyeButton.setImageResource(ResourceUtil.getImage(context,"yyrh_hide_pwd"));
            }else{
                passwordVisible=false;
                pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                eyeButton.setImageResource(ResourceUtil.getImage(context,"yyrh_show_pwd"));
            }

        }
    }

    /**
     * Receives the outcome of ServerApi.sendCode. onSuccess starts the countdown; onFailure shows
     * the server's message as a toast.
     */
    public interface SendCodeListener {

        void onSuccess(String msg);

        void onFailure(String msg);
    }

    /**
     * Receives the outcome of ServerApi.registerByPhone. onSuccess is given the new user id, which
     * is forwarded to the SDK login callback.
     */
    public interface RegisterListener {

        void onSuccess(String user_id);

        void onFailure(String msg);
    }
}
