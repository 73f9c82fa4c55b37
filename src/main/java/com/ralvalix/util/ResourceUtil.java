/*
 * Every lookup goes through getIdentifier with a resource type, searching the app's own package;
 * the extra names are aliases that return the same result as their base method.
 */
package com.ralvalix.util;

import android.content.Context;

/**
 * 按名字查找应用包里的资源id
 */
public class ResourceUtil {

    private static int getIdentifier(Context context, String name, String type) {
        // Returns 0 when no resource of that name and type exists, e.g. for a misspelled layout
        // name; name is the bare resource name without extension.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getLayoutId(Context context, String name) {
        return getLayout(context, name);
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getStyle(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getString(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getDrawable(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getDrawableId(Context context, String name) {
        return getDrawable(context, name);
    }

    public static int getImage(Context context, String name) {
        return getDrawable(context, name);
    }

    public static int getImageId(Context context, String name) {
        return getDrawable(context, name);
    }
}
