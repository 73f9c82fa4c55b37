/*
 * Builds a two-button exit confirmation on the given Activity. The listeners are read only when
 * create runs, so they must be set first; a null listener leaves its button just closing the
 * dialog.
 */
package com.ralvalix.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * 退出游戏确认框
 */
public class ExitDialog {

    private Activity activity;
    private DialogInterface.OnClickListener confirmListener;
    private DialogInterface.OnClickListener cancelListener;

    public ExitDialog(Activity activity) {
        this.activity = activity;
    }

    public void setConfirmListener(DialogInterface.OnClickListener listener) {
        this.confirmListener = listener;
    }

    public void setCancelListener(DialogInterface.OnClickListener listener) {
        this.cancelListener = listener;
    }

    /**
     * Each call builds a new AlertDialog, and nothing is shown until the caller calls show.
     */
    public AlertDialog create() {
        return new AlertDialog.Builder(activity)
                .setTitle("退出游戏")
                .setMessage("确定要退出游戏吗？")
                .setPositiveButton("退出", confirmListener)
                .setNegativeButton("取消", cancelListener)
                .create();
    }
}
