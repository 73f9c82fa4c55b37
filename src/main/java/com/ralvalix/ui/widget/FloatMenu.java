/*
 * A horizontal strip of a toggle icon followed by a hidden panel of menu items. Tapping the icon
 * rebuilds the panel from the items list and shows it, or hides it again; tapping an item reports
 * its index and title to the listener and, when cancelable, hides the panel. Hiding goes through
 * collapse, the one place that calls onClose.
 */
package com.ralvalix.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 悬浮按钮：点击图标展开菜单项(图标、标题、颜色)，再点收起
 */
public class FloatMenu extends LinearLayout {

    public interface MenuListener {
        void onItemClick(int index, String itemName);

        void onClose();
    }

    /**
     * The same list object the builder holds, so changes to it show at the next expand.
     */
    private List<FloatMenuItem> items;
    private MenuListener listener;
    private boolean cancelable;
    private int defaultIndex;
    private LinearLayout itemsView;
    private ImageView iconView;

    /**
     * FloatMenuBuilder.Builder creates it; the icon is added before the panel, so the panel opens
     * to the icon's right.
     */
    FloatMenu(Context context, Bitmap icon, List<FloatMenuItem> items, int defaultIndex,
              boolean cancelable, MenuListener listener) {
        super(context);
        this.items = items;
        this.defaultIndex = defaultIndex;
        this.cancelable = cancelable;
        this.listener = listener;
        setGravity(Gravity.CENTER_VERTICAL);
        iconView = new ImageView(context);
        iconView.setImageBitmap(icon);
        iconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemsView.getVisibility() == VISIBLE) {
                    collapse();
                } else {
                    expand();
                }
            }
        });
        addView(iconView);
        itemsView = new LinearLayout(context);
        itemsView.setVisibility(GONE);
        addView(itemsView);
    }

    /**
     * A non-null drawable wins over the color; with the builder's default color 0 the panel is
     * transparent.
     */
    void setPanelBackground(Drawable background, int color) {
        if (background != null) {
            itemsView.setBackground(background);
        } else {
            itemsView.setBackgroundColor(color);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        iconView.setEnabled(enabled);
    }

    /*按当前的菜单项重建并展开*/
    private void expand() {
        // Cleared first so repeated expands do not pile up duplicate item views.
        itemsView.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            final FloatMenuItem item = items.get(i);
            LinearLayout itemView = new LinearLayout(getContext());
            itemView.setOrientation(VERTICAL);
            itemView.setGravity(Gravity.CENTER_HORIZONTAL);
            itemView.setPadding(12, 6, 12, 6);
            itemView.setBackgroundColor(item.bgColor);
            // Only the item at defaultIndex is marked selected; an index out of range marks none.
            itemView.setSelected(i == defaultIndex);
            ImageView icon = new ImageView(getContext());
            icon.setImageBitmap(item.icon);
            itemView.addView(icon);
            TextView title = new TextView(getContext());
            title.setText(item.title);
            title.setTextColor(item.titleColor);
            itemView.addView(title);
            // The badge appears for any value but null and "0", e.g. "3" shows a red 3.
            if (item.dotNum != null && !item.dotNum.equals("0")) {
                TextView dot = new TextView(getContext());
                dot.setText(item.dotNum);
                dot.setTextColor(Color.WHITE);
                dot.setBackgroundColor(Color.RED);
                itemView.addView(dot);
            }
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // listener must be non-null; the click is reported before the panel hides, so
                    // onItemClick runs before onClose.
                    listener.onItemClick(index, item.title);
                    if (cancelable) {
                        collapse();
                    }
                }
            });
            itemsView.addView(itemView);
        }
        itemsView.setVisibility(VISIBLE);
    }

    public void collapse() {
        // The visibility check makes repeated calls fire onClose only once per opening.
        if (itemsView.getVisibility() == VISIBLE) {
            itemsView.setVisibility(GONE);
            listener.onClose();
        }
    }
}
