/*
 * Owns one FloatMenu laid over an Activity's decor view. The inner Builder collects settings, and
 * its setListener call creates the menu, applies the enabled state and background, and shows it at
 * once, returning the handle whose show, hide, dismiss and collapse act on that menu.
 */
package com.ralvalix.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * 把悬浮菜单放在游戏界面之上：show显示，hide隐藏，dismiss移除，collapse收起
 */
public class FloatMenuBuilder {

    private Activity activity;
    private FloatMenu menu;

    private FloatMenuBuilder(Activity activity, FloatMenu menu) {
        this.activity = activity;
        this.menu = menu;
    }

    public void show() {
        if (menu.getParent() == null) {
            // The decor view is a FrameLayout, so the menu sits at the top start corner, 120
            // pixels down; it is added only while it has no parent, so repeated show calls add it
            // once and a show after dismiss adds it back.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
            params.topMargin = 120;
            ((ViewGroup) activity.getWindow().getDecorView()).addView(menu, params);
        }
        menu.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // GONE keeps the menu attached but out of layout; show makes it visible again.
        menu.setVisibility(View.GONE);
    }

    public void dismiss() {
        // The parent check makes a second dismiss do nothing.
        if (menu.getParent() != null) {
            ((ViewGroup) menu.getParent()).removeView(menu);
        }
    }

    public void collapse() {
        menu.collapse();
    }

    public static class Builder {
        private Context context;
        private Bitmap icon;
        /**
         * Defaults: enabled, cancelable, first item selected, empty item list, no drawable and
         * color 0.
         */
        private boolean enabled = true;
        private int backgroundColor;
        private Drawable background;
        private ArrayList<FloatMenuItem> items = new ArrayList<>();
        private int defaultIndex;
        private boolean cancelable = true;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setIcon(Bitmap icon) {
            this.icon = icon;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder setBackground(Drawable background) {
            this.background = background;
            return this;
        }

        /**
         * Keeps the caller's list itself, which the menu reads at each expand.
         */
        public Builder setItems(ArrayList<FloatMenuItem> items) {
            this.items = items;
            return this;
        }

        public Builder setDefaultIndex(int index) {
            this.defaultIndex = index;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /*创建并显示悬浮菜单*/
        public FloatMenuBuilder setListener(FloatMenu.MenuListener listener) {
            FloatMenu menu = new FloatMenu(context, icon, items, defaultIndex, cancelable, listener);
            menu.setEnabled(enabled);
            menu.setPanelBackground(background, backgroundColor);
            FloatMenuBuilder builder = new FloatMenuBuilder((Activity) context, menu);
            builder.show();
            return builder;
        }
    }
}
