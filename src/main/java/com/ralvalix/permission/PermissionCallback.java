/*
 * Receives each requested permission's result, keyed by permission name.
 */
package com.ralvalix.permission;

import java.util.Map;

public interface PermissionCallback {

    void onResult(Map<String, PermissionResult> results);
}
