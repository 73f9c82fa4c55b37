/*
 * Exit decision; MainActivity finishes only when exit is true.
 */
package com.ralvalix.sdk.callback;

public interface ExitCallback {

    void onExit(boolean exit);
}
