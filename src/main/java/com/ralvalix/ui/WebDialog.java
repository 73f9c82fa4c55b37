/*
 * Shows either a welcome picture from assets that closes on tap, or a URL in a WebView under a
 * title bar with a close button. The two constructors build unrelated content, and only the web
 * one sets webView, which dismiss destroys before the window closes.
 */
package com.ralvalix.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvalix.util.ResourceUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * 网页对话框(用户协议、用户中心、实名认证、充值页)，也用来显示启动欢迎图
 */
public class WebDialog extends Dialog {

    private WebView webView;

    /*欢迎界面：assets里的启动图，点击关闭*/
    public WebDialog(Context context, int layoutId) {
        super(context, ResourceUtil.getStyle(context, "yyrh_base_dialog"));
        setContentView(layoutId);
        ImageView image = findViewById(ResourceUtil.getId(context, "yyrh_welcome_image"));
        // If the asset cannot be opened the IOException is only printed and the image keeps what
        // the layout gave it; tapping still closes.
        try {
            InputStream is = context.getAssets().open("yyrh_start_image.jpg");
            image.setImageBitmap(BitmapFactory.decodeStream(is));
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /*标题栏带关闭按钮，下面是网页*/
    public WebDialog(Context context, int style, String title, String url) {
        super(context, style);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(16);
        titleView.setPadding(24, 0, 0, 0);
        // Width 0 with weight 1 gives the title all space left by the close button, which keeps
        // its natural width.
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(context);
        close.setText("关闭");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        bar.addView(close);
        root.addView(bar);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        // Height 0 with weight 1 lets the page fill everything under the bar.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // Called after setContentView so the window fills the screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.loadUrl(url);
    }

    @Override
    public void dismiss() {
        if (webView != null) {
            webView.destroy();
        }
        super.dismiss();
    }
}
