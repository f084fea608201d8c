/*
 * Checks and requests runtime permissions and reports the outcome through a PermissionCallback.
 * Callers chain setCallback, then setPermission, then setRequestCode. The last call starts the
 * check, so the callback and the permission must already be set. If nothing is missing, onGranted
 * is called at once. Otherwise the missing permissions are requested, and
 * onRequestPermissionsResult reports onGranted only when every result is granted.
 */
package com.telmebex.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.ArrayList;

public class PermissionManager extends AppCompatActivity{
    private int requestCode;
    private PermissionCallback callback;
    private String[] permissions;

    public PermissionManager(){
        requestCode = 0;
    }

    /**
     * Only permissions not yet held go into the request. A callback set to null gets no report
     * when nothing is missing.
     */
    private void requestMissingPermissions(String[] permissions) {
        final ArrayList<String> pendingPermissions = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++) {
            if (!hasPermission(this, permissions[i])) {
                pendingPermissions.add(permissions[i]);
            }
        }

        if (!pendingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, pendingPermissions.toArray(new String[pendingPermissions.size()]), requestCode);
        }else{
            if(callback!=null){
                callback.onGranted();
            }
        }
    }

    public PermissionManager setCallback(PermissionCallback callback){
        this.callback = callback;
        return this;
    }

    public PermissionManager setPermission(String permission){
        this.permissions = new String[]{permission};
        return this;
    }

    public boolean hasPermission(Context context, String permission) {
        // Below API 23 (Marshmallow) there are no runtime permissions, so every permission counts
        // as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stores the code and starts the request straight away, so the callback and permission must be
     * set before this call.
     */
    public PermissionManager setRequestCode(int requestCode){
        this.requestCode = requestCode;
        requestMissingPermissions(this.permissions);
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode==this.requestCode){
            // An empty result array counts as denied. Example: results [GRANTED, DENIED] set
            // granted to false, so onDenied is called.
            boolean granted = grantResults.length > 0;
            for (int grant : grantResults) {
                if (grantResults.length <= 0 || grant != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if(callback!=null){
                if(granted){
                    callback.onGranted();
                }else{
                    callback.onDenied();
                }
            }
        }else{
            // Results carrying any other request code are only logged, and the callback is not
            // called.
            Log.e("ManagePermission", "permissionResult callback was null");
        }
    }
}
