/*
 * Receives the outcome of a PermissionManager request: granted or denied.
 */
package com.telmebex.permission;

public interface PermissionCallback {
	public void onGranted();
    public void onDenied();
}
