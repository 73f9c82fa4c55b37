/*
 * Tells whether a dialog may still be acted on; every false case is tested before the cast to
 * Activity, so any Context may be passed.
 */
package com.ralvalix.util;

import android.app.Activity;
import android.content.Context;

import com.ralvalix.ui.BaseDialog;

public class DialogUtil {

    /*对话框仍在一个存活的Activity里显示时返回true*/
    public static boolean shouldShowRegisterTip(Context context, BaseDialog dialog) {
        if (!(context instanceof Activity) || dialog == null || !dialog.isShowing()) {
            return false;
        }
        Activity activity = (Activity) context;
        return !activity.isFinishing() && !activity.isDestroyed();
    }
}
