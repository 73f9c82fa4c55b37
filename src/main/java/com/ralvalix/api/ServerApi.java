/*
 * Client for the SDK server. Each public call builds a form from the game codes in Constants plus
 * its own fields and posts it on a new worker thread to Constants.baseUrl plus a path. The parsed
 * answer comes back on the UI thread. A reply counts as success only when its code is 0;
 * otherwise, or when the request or parsing throws, the matching failure callback runs. Login and
 * register results are saved into Constants, and createOrder sends the current account plus any
 * pay extension values saved earlier.
 */
package com.ralvalix.api;

import android.app.Activity;

import com.ralvalix.constant.Constants;
import com.ralvalix.sdk.callback.InitCallback;
import com.ralvalix.sdk.callback.LoginCallback;
import com.ralvalix.sdk.callback.PayOrderCallback;
import com.ralvalix.sdk.callback.RegisterCallback;
import com.ralvalix.ui.PhoneRegisterDialog;
import com.ralvalix.ui.ProgressDialogHelper;
import com.ralvalix.util.Logger;
import com.ralvalix.util.StringUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * SDK服务器接口：POST表单到 Constants.baseUrl + "/api/...",
 * 应答为 {"code":0,"msg":"...","data":{...}}，code不为0时msg是失败原因
 */
public class ServerApi {

    /**
     * Sent as the failure message for every exception, whether from the connection or from parsing
     * the reply.
     */
    private static final String NETWORK_ERROR = "网络连接失败，请检查网络";

    /**
     * Kept from savePayExtParam until the next call replaces them, and added to every createOrder
     * in between.
     */
    private static HashMap<String, String> payExtMap;
    private static String payExtParam;

    /*请求结果，已回到UI线程*/
    private interface Result {
        void onSuccess(String msg, JSONObject data);

        /**
         * networkError is true only when an exception was thrown, and false when the server
         * answered with a non-zero code.
         */
        void onFailure(String msg, boolean networkError);
    }

    /**
     * With progress true, a dialog is shown here on the caller's thread and dismissed on the UI
     * thread just before result runs.
     */
    private static void post(final Activity activity, final String path, final Map<String, ?> params,
                             final boolean progress, final Result result) {
        if (progress) {
            ProgressDialogHelper.showProgress(activity, "请稍候...");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String msg;
                JSONObject data = null;
                boolean ok = false;
                boolean networkError = false;
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(Constants.baseUrl + path);
                    conn = (HttpURLConnection) url.openConnection();
                    // Connect and read each time out after 10 seconds, raising an exception that
                    // is reported as a network error.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream os = conn.getOutputStream();
                    // The body is the form encoding of params from StringUtils.encodeParams, sent
                    // as UTF-8.
                    os.write(StringUtils.encodeParams(params).getBytes("UTF-8"));
                    os.close();
                    int responseCode = conn.getResponseCode();
                    // Codes 400 and up are read from the error stream so a JSON failure body still
                    // reaches the parser; if that stream is null the body is empty and parsing
                    // throws.
                    InputStream is = responseCode < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] bys = new byte[4096];
                    int len;
                    while (is != null && (len = is.read(bys)) != -1) {
                        bos.write(bys, 0, len);
                    }
                    JSONObject json = new JSONObject(bos.toString("UTF-8"));
                    // A reply without code defaults to -1 and so counts as a failure.
                    ok = json.optInt("code", -1) == 0;
                    msg = json.optString("msg");
                    data = json.optJSONObject("data");
                } catch (Exception e) {
                    Logger.log(path + " " + e);
                    networkError = true;
                    msg = NETWORK_ERROR;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                final String message = msg;
                // A reply without a data object becomes an empty one, so success handlers read
                // defaults instead of null.
                final JSONObject answer = data == null ? new JSONObject() : data;
                final boolean success = ok;
                final boolean network = networkError;
                // Callbacks always run on the activity's UI thread, never on the worker.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress) {
                            ProgressDialogHelper.dismissProgress();
                        }
                        if (success) {
                            result.onSuccess(message, answer);
                        } else {
                            result.onFailure(message, network);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * A new map each call, so callers add fields without touching each other's requests.
     */
    private static HashMap<String, Object> gameParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("game_code", Constants.gameCode);
        params.put("gcp_code", Constants.gcpCode);
        params.put("channel", Constants.channelName);
        return params;
    }

    /*登录或注册成功：记下账号信息*/
    private static String saveLogin(JSONObject data) {
        // Missing fields become empty strings or false, and the returned user id is what the
        // success callbacks receive.
        Constants.userId = data.optString("user_id");
        Constants.username = data.optString("uname");
        Constants.token = data.optString("token");
        Constants.realNameBound = data.optBoolean("real_name_bound");
        Constants.loginState = "LOGIN";
        return Constants.userId;
    }

    public static void init(Activity activity, final InitCallback callback) {
        post(activity, "/api/init", gameParams(), false, new Result() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                // Server switches are stored before the callback so its handler already sees them.
                Constants.floatMenuEnabled = data.optBoolean("float_menu");
                Constants.realNameEnabled = data.optBoolean("real_name");
                callback.onInitSuccess(msg);
            }

            @Override
            public void onFailure(String msg, boolean networkError) {
                // Exceptions map to onInitError, a non-zero code to onInitFailed.
                if (networkError) {
                    callback.onInitError(msg);
                } else {
                    callback.onInitFailed(msg);
                }
            }
        });
    }

    /**
     * Shared by both logins: on success the account is saved into Constants and its user id passed
     * on; on failure the server message is passed on.
     */
    private static void login(Activity activity, String path, HashMap<String, Object> params,
                              boolean progress, final LoginCallback callback) {
        post(activity, path, params, progress, new Result() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                callback.onLoginSuccess(saveLogin(data));
            }

            @Override
            public void onFailure(String msg, boolean networkError) {
                callback.onLoginFailed(msg);
            }
        });
    }

    /*渠道登录：用渠道SDK给的token换取账号*/
    public static void login(Activity activity, String token, LoginCallback callback) {
        HashMap<String, Object> params = gameParams();
        params.put("token", token);
        // Runs without a progress dialog, unlike account login.
        login(activity, "/api/login", params, false, callback);
    }

    /*账号密码登录*/
    public static void accountLogin(Activity activity, String account, String pwd, LoginCallback callback) {
        HashMap<String, Object> params = gameParams();
        params.put("uname", account);
        params.put("pwd", pwd);
        login(activity, "/api/account_login", params, true, callback);
    }

    public static void registerAccount(Activity activity, String account, String pwd,
                                       final RegisterCallback callback) {
        HashMap<String, Object> params = gameParams();
        params.put("uname", account);
        params.put("pwd", pwd);
        // Registration saves the account the same way as login, so Constants holds the new user on
        // success.
        post(activity, "/api/register", params, true, new Result() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                callback.onRegisterSuccess(saveLogin(data));
            }

            @Override
            public void onFailure(String msg, boolean networkError) {
                callback.onRegisterFailed(msg);
            }
        });
    }

    public static void sendCode(Activity activity, String phone, String action,
                                final PhoneRegisterDialog.SendCodeListener listener) {
        HashMap<String, Object> params = gameParams();
        params.put("phone", phone);
        params.put("action", action);
        // Asks the server to send a code to phone for the given action; only the message reaches
        // the listener.
        post(activity, "/api/send_code", params, true, new Result() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                listener.onSuccess(msg);
            }

            @Override
            public void onFailure(String msg, boolean networkError) {
                listener.onFailure(msg);
            }
        });
    }

    public static void registerByPhone(Activity activity, String code, String secret,
                                       final PhoneRegisterDialog.RegisterListener listener) {
        HashMap<String, Object> params = gameParams();
        params.put("code", code);
        params.put("secret", secret);
        post(activity, "/api/phone_register", params, true, new Result() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                listener.onSuccess(saveLogin(data));
            }

            @Override
            public void onFailure(String msg, boolean networkError) {
                listener.onFailure(msg);
            }
        });
    }

    /*渠道给的充值扩展参数，随下一笔订单上传*/
    public static void savePayExtParam(HashMap<String, String> extMap, String extParam) {
        payExtMap = extMap;
        payExtParam = extParam;
    }

    public static void createOrder(HashMap<String, Object> mapInfo, Activity activity,
                                   final PayOrderCallback callback) {
        HashMap<String, Object> params = gameParams();
        // Later puts win: mapInfo can replace the game codes, then uid, token and channel_tag
        // replace any mapInfo keys, and saved pay extension entries replace all of these. For
        // example, a uid in mapInfo is sent as Constants.userId.
        params.putAll(mapInfo);
        params.put("uid", Constants.userId);
        params.put("token", Constants.token);
        params.put("channel_tag", Constants.channelTag);
        if (payExtMap != null) {
            params.putAll(payExtMap);
        }
        if (payExtParam != null) {
            params.put("pay_ext_param", payExtParam);
        }
        post(activity, "/api/create_order", params, false, new Result() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                HashMap<String, Object> order = new HashMap<>();
                // Copies the top-level fields of data; nested objects and arrays stay as JSON
                // values.
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    order.put(key, data.opt(key));
                }
                callback.onPaySuccess(order);
            }

            @Override
            public void onFailure(String msg, boolean networkError) {
                callback.onPayFailed(msg);
            }
        });
    }

    /*上报角色信息，参数按游戏传入的顺序命名*/
    public static void uploadUserInfo(String s, Activity activity, String s1, String s2, String s3,
                                      String s5, String s6, String s7, String s8, String s9,
                                      String s10, String s11, String s12) {
        HashMap<String, Object> params = gameParams();
        params.put("uid", Constants.userId);
        // Each parameter is sent under its own name; the two arrays must keep the same order and
        // length, twelve each.
        String[] names = {"s", "s1", "s2", "s3", "s5", "s6", "s7", "s8", "s9", "s10", "s11", "s12"};
        String[] values = {s, s1, s2, s3, s5, s6, s7, s8, s9, s10, s11, s12};
        for (int i = 0; i < names.length; i++) {
            params.put(names[i], values[i]);
        }
        post(activity, "/api/upload_role", params, false, new Result() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                // The role upload has no callback; its result is only logged.
                Logger.log("uploadUserInfo success");
            }

            @Override
            public void onFailure(String msg, boolean networkError) {
                Logger.log("uploadUserInfo failed: " + msg);
            }
        });
    }
}
