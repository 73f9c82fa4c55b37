/*
 * Builds a quick-login AlertDialog from the username and password stored in the yyrh preferences.
 * The positive button logs in with them through LoginDialog, closes only on success, then calls
 * the confirm listener. The negative button runs the cancel listener.
 */
package com.ralvalix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * 已保存账号的快速登录：确认用保存的账号密码登录，取消(切换账号)留在登录表单
 */
public class ConfirmDialog {

    public interface ConfirmListener {
        void onConfirm();
    }

    public static class Builder {
        private Activity activity;
        private DialogInterface.OnClickListener cancelListener;
        private ConfirmListener confirmListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setCancelListener(DialogInterface.OnClickListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public Builder setConfirmListener(ConfirmListener listener) {
            this.confirmListener = listener;
            return this;
        }

        public AlertDialog create() {
            // Read once when the dialog is built; with nothing stored, both values are empty
            // strings.
            SharedPreferences sp = activity.getSharedPreferences("yyrh", Context.MODE_PRIVATE);
            final String username = sp.getString("username", "");
            final String password = sp.getString("password", "");
            // The positive button gets no listener here; its click handler is set once the dialog
            // is shown.
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("快速登录")
                    .setMessage("账号：" + username)
                    .setCancelable(false)
                    .setNegativeButton("切换账号", cancelListener)
                    .setPositiveButton("进入游戏", null)
                    .create();
            // 登录成功后才关闭，失败时留在这里
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    // Buttons exist only after the dialog is shown, and a listener set on the
                    // button itself replaces AlertDialog's handler that would dismiss on every
                    // click.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View v) {
                            LoginDialog.login(activity, username, password, new Runnable() {
                                @Override
                                public void run() {
                                    // Reached only through the Runnable given to
                                    // LoginDialog.login, so the dialog stays up until that login
                                    // calls it.
                                    dialog.dismiss();
                                    confirmListener.onConfirm();
                                }
                            });
                        }
                    });
                }
            });
            return dialog;
        }
    }
}
