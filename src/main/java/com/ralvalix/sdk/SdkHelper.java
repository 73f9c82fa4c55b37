/*
 * Supplies the built-in account, payment and in-game menu UI that SDKEntry falls back on when the
 * channel SDK does not take an action. Session data lives in static Constants fields, the last
 * account in the "yyrh" SharedPreferences plus a local user table, and results go back through
 * callbacks stored on the SDKEntry singleton (initCall, logoutCall, exitCall), which must be set
 * before the matching action. A floating menu is built by showFloatMenu, kept in floatMenu and
 * shared with logout, hide and the lifecycle hooks, which hide, show or dismiss it. SdkHelper is a
 * singleton bound to the first context it is given.
 */
package com.ralvalix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import com.ralvalix.api.ServerApi;
import com.ralvalix.constant.Constants;
import com.ralvalix.util.CryptoUtil;
import com.ralvalix.util.ResourceUtil;
import com.ralvalix.util.StringUtils;
import com.ralvalix.util.ToastUtil;
import com.ralvalix.sdk.callback.InitCallback;
import com.ralvalix.ui.BaseDialog;
import com.ralvalix.ui.ConfirmDialog;
import com.ralvalix.ui.dialog.ExitDialog;
import com.ralvalix.ui.widget.FloatMenu;
import com.ralvalix.ui.widget.FloatMenuBuilder;
import com.ralvalix.ui.widget.FloatMenuItem;
import com.ralvalix.ui.LoginDialog;
import com.ralvalix.ui.WebDialog;
import com.ralvalix.ui.db.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class SdkHelper {

    /**
     * Fixed by the first getInstance call and cast to Activity in logout, so that first call must
     * pass an Activity, as SDKEntry.initSdk does.
     */
    private Context context;

    private static SdkHelper instance;

    private SdkHelper(Context context){
        this.context = context;
    }

    /**
     * Once the instance exists, the context argument of later calls is ignored.
     */
    public static SdkHelper getInstance(Context context){
        if (instance==null){
            synchronized (SdkHelper.class){
                if (instance==null){
                    instance = new SdkHelper(context);
                }
            }
        }

        return instance;
    }


    /**
     * Clears the session fields and marks loginState "LOGOUT", which also stops showAccountDialog
     * from offering the saved account again.
     */
    public void logout(){
        Constants.token = "";
        Constants.username = "";
        Constants.userId = "";

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissFloatMenu();
            }
        });
        Constants.loginState = "LOGOUT";
        // Needs logoutCall to have been registered through SDKEntry.setSDKLogoutListener.
        SDKEntry.getSdkInstance().logoutCall.onLogoutSuccess();
    }

    //登录注册
    public void showAccountDialog(final Activity activity){

        // The base dialog is shown first and a LoginDialog is constructed on top of it; the
        // LoginDialog reference is not kept.
        final BaseDialog dialog = new BaseDialog(activity, ResourceUtil.getLayoutId(activity, "yyrh_base_dialog"));
        dialog.show();
        new LoginDialog(activity, dialog);
        //获取注册的账号
        SharedPreferences sp = activity.getSharedPreferences("yyrh", Context.MODE_PRIVATE);
        // Reads the name written by saveUser; an empty result means no account has been saved on
        // this device.
        String saveName = sp.getString("username", "");

        //已有账号登录
        if (!StringUtils.isEmpty(saveName) && !Constants.loginState.equals("LOGOUT")){

            ConfirmDialog.Builder cd = new ConfirmDialog.Builder(activity);
            cd.setCancelListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            cd.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // This dialog is the outer BaseDialog captured above, so confirming closes the
                    // login dialog, while cancel closes only the prompt.
                    dialog.dismiss();
                }
            });
            cd.create().show();
        }
    }
    public void showWebDialog(Activity activity,HashMap<String,Object> hashMap){
        // The url comes from the map that ServerApi.createOrder returned; a missing or empty url
        // shows nothing and sends no pay callback.
        String url = (String) hashMap.get("url");
        if (StringUtils.isEmpty(url)){
            return;
        }

        WebDialog webDialog = new WebDialog(activity,
                ResourceUtil.getStyle(activity, "yyrh_base_dialog"), "充值", url);
        webDialog.show();
    }

    public void init(final Activity activity, boolean debug) {
        // Set before Constants.init so that the flag is in place when the rest of the SDK state is
        // loaded.
        Constants.debug = debug;
        Constants.init(activity);

        // Server init results are forwarded to SDKEntry's initCall; failures and errors are also
        // shown to the user as a toast.
        ServerApi.init(activity, new InitCallback() {
            @Override
            public void onInitFailed(String s) {
                ToastUtil.show(activity,s);
                SDKEntry.getSdkInstance().initCall.onInitFailed(s);
            }

            @Override
            public void onInitError(String s) {
                ToastUtil.show(activity,s);
                SDKEntry.getSdkInstance().initCall.onInitError(s);
            }

            @Override
            public void onInitSuccess(String s) {
                SDKEntry.getSdkInstance().initCall.onInitSuccess(s);
            }
        });
    }

    /**
     * 保存user表，不存在插入，存在更新
     *
     */
    public void saveUser(Context context, String username, String password) {
        SharedPreferences sp = context.getSharedPreferences("yyrh", Context.MODE_PRIVATE);
        // commit writes synchronously; the preferences hold the password as given, while the table
        // below stores only CryptoUtil.hashPassword of it.
        sp.edit().putString("username", username).putString("password", password).commit();
        String time = System.currentTimeMillis() + "";
        // Delete followed by insert acts as an upsert, so each name keeps one row whose time is
        // the current epoch milliseconds as text.
        String deleteSql = "delete from user where name = '" + escapeSql(username) + "'";
        String insertSql = "insert into user(name,pwd,time) values('" + escapeSql(username) + "','" + CryptoUtil.hashPassword(password) + "','" + time + "')";
        DbHelper.execute(context, deleteSql);
        DbHelper.execute(context, insertSql);

        // The real-name page opens on every save while the feature is enabled and the account is
        // not yet bound.
        if (Constants.realNameEnabled&& !Constants.realNameBound){//游戏内实名认证开关为true 且未实名认证时弹出实名界面
            HashMap<String, String> params = new HashMap<>();
            params.put("game_code", Constants.gameCode);
            params.put("gcp_code", Constants.gcpCode);
            params.put("uname", Constants.username);
            String url = StringUtils.buildUrl("/user_info_bind.html?", params);

            WebDialog dialog = new WebDialog(context,
                    ResourceUtil.getStyle(context, "yyrh_base_dialog"),
                    "实名认证", url);
            dialog.show();
        }
    }

    // Doubles single quotes so the value can sit inside an SQL string literal
    private static String escapeSql(String value) {
        // Turns a'b into a''b so that the quote ends up inside the literal; null is returned
        // unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * The parameters are passed on unchanged to ServerApi in the same order.
     */
    public void uploadUserInfo(String s, Activity activity, String s1, String s2,
                               String s3, String s5, String s6,
                               String s7, String s8, String s9, String s10, String s11, String s12) {

        ServerApi.uploadUserInfo(s,activity,s1,s2,s3,s5,s6,s7,s8,s9,s10,s11,s12);
    }

    /**
     * onItemClick picks the action by comparing itemName with these strings, so changing a label
     * changes which branch it reaches.
     */
    String userCenterText = "用户中心";
    String switchAccountText = "切换账号";
    String hideText = "隐藏";
    String[] menuTexts = {userCenterText, switchAccountText, hideText};
    /**
     * Shared with the live menu and cleared by dismissFloatMenu; showFloatMenu refills it with
     * three items.
     */
    ArrayList<FloatMenuItem> menuItems = new ArrayList<FloatMenuItem>();
    FloatMenuBuilder floatMenu;

    //添加悬浮按钮
    public void showFloatMenu(final Activity activity){
        // Returns with no menu when the feature flag is off.
        if (!Constants.floatMenuEnabled) {
            return;
        }
        // Items are rebuilt on each call, but the menu is built only while floatMenu is null, so a
        // second call just refills the list.
        menuItems.clear();
        final int [] ids = {ResourceUtil.getImageId(activity,"yyrh_menu_account"),
                ResourceUtil.getImageId(activity,"yyrh_menu_fb"),ResourceUtil.getImageId(activity,"yyrh_menu_close")};
        menuItems.add(new FloatMenuItem(menuTexts[0], 0x99000000, 0x99000000, BitmapFactory
                .decodeResource(activity.getResources(), ids[0]),
                String.valueOf(0)));
        menuItems.add(new FloatMenuItem(menuTexts[1], 0x99000000, 0x99000000, BitmapFactory
                .decodeResource(activity.getResources(), ids[1]),
                String.valueOf(0)));
        menuItems.add(new FloatMenuItem(menuTexts[2], 0x99000000, 0x99000000, BitmapFactory
                .decodeResource(activity.getResources(), ids[2]),
                String.valueOf(0)));
        if (floatMenu == null){
            floatMenu = new FloatMenuBuilder.Builder().setContext(activity)
                    .setIcon(BitmapFactory.decodeResource(activity.getResources(), ResourceUtil.getImageId(activity, "yyrh_float_user_info")))
                    .setEnabled(true)
                    .setBackgroundColor(-1776671)
                    .setBackground(activity.getResources().getDrawable(ResourceUtil.getDrawableId(activity,"yyrh_game_float_menu_bg")))
                    .setItems(menuItems)
                    .setDefaultIndex(0)
                    .setCancelable(false)
                    .setListener(new FloatMenu.MenuListener(){
                        @Override
                        public void onItemClick(int index, String itemName) {
                            // index selects from both menuTexts and ids, so it must lie between 0
                            // and 2; the clicked item is replaced with a fresh copy before the
                            // action runs.
                            menuItems.set(index,new FloatMenuItem(menuTexts[index], 0x99000000, 0x99000000, BitmapFactory
                                    .decodeResource(activity.getResources(), ids[index]),
                                    String.valueOf(0)));
                            // Hide dismisses and empties the menu, switch account runs logout, and
                            // user center opens the list page; any other label re-shows the menu.
                            if (itemName.equals(hideText)) {
                                dismissFloatMenu();
                                menuItems.clear();
                            }else
                            if (itemName.equals(switchAccountText)){
                                logout();
                            } else if(itemName.equals(userCenterText)){
                                HashMap<String, String> params = new HashMap<>();
                                params.put("game_code", Constants.gameCode);
                                params.put("gcp_code", Constants.gcpCode);
                                params.put("uname", Constants.username);
                                String url = StringUtils.buildUrl("/list.html?", params);

                                WebDialog dialog = new WebDialog(activity,
                                        ResourceUtil.getStyle(activity, "yyrh_base_dialog"),
                                        "用户中心", url);
                                dialog.show();

                                // Collapses the menu after the user center page opens so that it
                                // does not stay expanded over it.
                                floatMenu.collapse();
                            }else {
                                floatMenu.hide();
                                floatMenu.show();
                            }
                        }

                        @Override
                        public void onClose() {

                        }
                    });
        }
    }

    /**
     * Hiding keeps floatMenu, so onResume can show the same menu again.
     */
    public void hideFloatMenu() {
        if (floatMenu != null) {
            floatMenu.hide();
        }
    }

    public void dismissFloatMenu() {
        if (floatMenu != null) {
            floatMenu.dismiss();
        }
        menuItems.clear();
        // Cleared so that the next showFloatMenu builds a new menu instead of reusing the
        // dismissed one.
        floatMenu = null;
    }

    public void showExitDialog(Activity activity){
        ExitDialog dialog = new ExitDialog(activity);
        dialog.setConfirmListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Only confirmation reports an exit, passing true; cancel closes the dialog
                // without calling exitCall.
                SDKEntry.getSdkInstance().exitCall.onExit(true);

            }
        });

        dialog.setCancelListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }


    /**
     * Shows the menu only if it still exists, so a menu dismissed by logout or hide is not brought
     * back.
     */
    public void onResume(Activity activity){
        if (floatMenu!=null){
            floatMenu.show();
        }
    }
    public void onPause(Activity activity) {
        hideFloatMenu();
    }
    public void onDestroy(Activity activity) {
        dismissFloatMenu();
    }
}
