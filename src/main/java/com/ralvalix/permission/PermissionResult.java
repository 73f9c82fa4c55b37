/*
 * Per-permission outcome reported by PermissionRequest's result fragment.
 */
package com.ralvalix.permission;

public enum PermissionResult {
    GRANTED,
    DENIED
}
