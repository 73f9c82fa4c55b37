/*
 * Registration outcome: the new user id, or a failure message.
 */
package com.ralvalix.sdk.callback;

public interface RegisterCallback {

    void onRegisterSuccess(String userId);

    void onRegisterFailed(String msg);
}
