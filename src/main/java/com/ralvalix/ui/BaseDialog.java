/*
 * A Dialog using the style named yyrh_base_dialog, filled with the given layout, which back
 * presses cannot cancel.
 */
package com.ralvalix.ui;

import android.app.Dialog;
import android.content.Context;

import com.ralvalix.util.ResourceUtil;

/**
 * 登录、注册表单轮流填充的对话框
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int layoutId) {
        super(context, ResourceUtil.getStyle(context, "yyrh_base_dialog"));
        setContentView(layoutId);
        setCancelable(false);
    }
}
