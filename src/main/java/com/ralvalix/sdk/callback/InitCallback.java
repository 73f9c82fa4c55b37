/*
 * ServerApi.init calls Failed for server refusals, Error for exceptions.
 */
package com.ralvalix.sdk.callback;

public interface InitCallback {

    void onInitSuccess(String msg);

    void onInitFailed(String msg);

    void onInitError(String msg);
}
