/*
 * Order creation outcome; ServerApi passes the reply's data fields as a map.
 */
package com.ralvalix.sdk.callback;

import java.util.HashMap;

public interface PayOrderCallback {

    void onPaySuccess(HashMap<String, Object> order);

    void onPayFailed(String msg);
}
