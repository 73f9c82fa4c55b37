/*
 * Signals a logout; MainActivity starts a new login on it.
 */
package com.ralvalix.sdk.callback;

public interface LogoutCallback {

    void onLogoutSuccess();
}
