package com.cocos.ar;

import android.content.pm.PackageManager;

import com.cocos.lib.GlobalObject;

import java.util.Arrays;

/**
 * Asks for permissions through the CocosXRPermissionFragment of the engine's activity, and hands
 * the results to whoever asked.
 */
public class CocosXRPermissionHelper {

    public interface PermissionCallback {
        void onAcquirePermissions(String[] permissions, int[] grantResults);
    }

    private static PermissionCallback sCallback;

    public static void acquirePermissions(String[] permissions, PermissionCallback callback) {
        sCallback = callback;
        CocosXRPermissionFragment fragment = CocosXRPermissionFragment.getInstance(GlobalObject.getActivity());
        // Without the fragment nothing can be asked, so every permission is reported denied.
        if (fragment == null) {
            int[] results = new int[permissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            onAcquirePermissions(permissions, results);
            return;
        }
        fragment.acquirePermissions(permissions);
    }

    public static void onAcquirePermissions(String[] permissions, int[] grantResults) {
        if (sCallback != null) {
            sCallback.onAcquirePermissions(permissions, grantResults);
        }
    }
}
