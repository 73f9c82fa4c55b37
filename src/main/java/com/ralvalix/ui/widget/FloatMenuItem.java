/*
 * Plain holder whose fields FloatMenu.expand reads directly for each item's title, colors, icon
 * and badge text; dotNum null or "0" shows no badge.
 */
package com.ralvalix.ui.widget;

import android.graphics.Bitmap;

public class FloatMenuItem {
    String title;
    int titleColor;
    int bgColor;
    Bitmap icon;
    String dotNum;

    public FloatMenuItem(String title, int titleColor, int bgColor, Bitmap icon, String dotNum) {
        this.title = title;
        this.titleColor = titleColor;
        this.bgColor = bgColor;
        this.icon = icon;
        this.dotNum = dotNum;
    }
}
