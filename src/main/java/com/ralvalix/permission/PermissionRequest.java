/*
 * Asks for runtime permissions through a headless fragment. callback adds a fragment carrying the
 * permissions and callback, and the fragment requests them when attached. It then maps each answer
 * to GRANTED or DENIED, removes itself and calls back. request must come before callback, or the
 * fragment gets no permissions and never asks.
 */
package com.ralvalix.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 运行时权限申请：PermissionRequest.with(activity).request(permissions).callback(callback)
 * 由一个无界面的Fragment接收系统的授权结果
 */
public class PermissionRequest {

    static final String TAG = "yyrh_permission";
    /**
     * Results carrying any other request code are ignored.
     */
    private static final int REQUEST_CODE = 1001;

    private Activity activity;
    private String[] permissions;

    private PermissionRequest(Activity activity) {
        this.activity = activity;
    }

    public static PermissionRequest with(Activity activity) {
        return new PermissionRequest(activity);
    }

    public PermissionRequest request(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    public void callback(PermissionCallback callback) {
        ResultFragment fragment = new ResultFragment();
        fragment.callback = callback;
        fragment.permissions = permissions;
        // commitAllowingStateLoss lets the add go through even after the activity saved its state;
        // the fragment attaches later, when the transaction runs.
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    public static class ResultFragment extends Fragment {
        PermissionCallback callback;
        String[] permissions;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            if (permissions != null) {
                requestPermissions(permissions, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || callback == null) {
                return;
            }
            Map<String, PermissionResult> results = new HashMap<>();
            // grantResults lines up with permissions by index; a cancelled request with empty
            // arrays gives an empty map.
            for (int i = 0; i < permissions.length; i++) {
                results.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED
                        ? PermissionResult.GRANTED : PermissionResult.DENIED);
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            callback.onResult(results);
        }
    }
}
