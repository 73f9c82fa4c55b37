/*
 * Payment outcome, reported as a success or failure message.
 */
package com.ralvalix.sdk.callback;

public interface PayCallback {

    void onPaySuccess(String msg);

    void onPayFailed(String msg);
}
