/*
 * Login outcome: the signed-in user id, or a failure message.
 */
package com.ralvalix.sdk.callback;

public interface LoginCallback {

    void onLoginSuccess(String userId);

    void onLoginFailed(String msg);
}
