/*
 * Requests runtime permissions through a headless fragment added to the activity under a fixed
 * tag, and passes the results to CocosXRPermissionHelper.onAcquirePermissions. getInstance finds
 * or adds the fragment. acquirePermissions then runs on the main thread. It answers at once when
 * the activity is gone, when all permissions are already granted, or below API 23; otherwise it
 * asks the system, whose answer comes back later. Every path ends in onRequestPermissionsResult
 * with the same request code.
 */
package com.cocos.ar;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;

public class CocosXRPermissionFragment extends Fragment {

    private static final String TAG = "CocosPermissionFragment";
    private static final String PERMISSION_TAG = "TAG_PermissionFragment";
    private static final int PERMISSION_REQUEST_CODE = 1101;

    static public CocosXRPermissionFragment getInstance(Activity activity) {
        CocosXRPermissionFragment permissionFragment = null;
        FragmentManager fragmentManager = activity.getFragmentManager();
        // Looking up by tag reuses a fragment that is already attached, so repeated calls keep a
        // single instance per activity.
        permissionFragment = (CocosXRPermissionFragment) fragmentManager.findFragmentByTag(PERMISSION_TAG);

        if (null == permissionFragment) {
            try {
                Log.d(TAG,"Creating CocosXRPermissionFragment");
                permissionFragment = new CocosXRPermissionFragment();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(permissionFragment, PERMISSION_TAG);
                fragmentTransaction.commit();

                // Running the pending add right away attaches the fragment before it is returned.
                // Any exception along the way makes getInstance return null.
                fragmentManager.executePendingTransactions();
            } catch (Throwable e) {
                Log.e(TAG,"Cannot launch PermissionFragment:" + e.getMessage(),e);
                return null;
            }
        }

        return permissionFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes, so the result of a request still
        // pending reaches the same fragment.
        setRetainInstance(true);
        Log.d(TAG,"onCreate");
    }

    public void acquirePermissions(final String[] permissions) {

        // The work is posted to the main looper, so callers on other threads can use this method.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {

            int[] results = new int[permissions.length];
            // The do/while(false) block lets each case break out once it has sent its result.
            do {
                Activity activity = getActivity();
                // A detached fragment can't check or request permissions, so every permission is
                // reported denied.
                if (activity == null) {
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                    onRequestPermissionsResult(PERMISSION_REQUEST_CODE, permissions, results);
                    break;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PackageManager pm = activity.getPackageManager();
                    final String packageName = activity.getPackageName();

                    boolean granted = true;
                    for (final String permission : permissions) {
                        // One denied permission is enough to request the whole array again.
                        final boolean denied = PackageManager.PERMISSION_DENIED == pm.checkPermission(permission, packageName);
                        if (denied) {
                            granted = false;
                            break;
                        }
                    }

                    if (granted) {
                        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                        onRequestPermissionsResult(PERMISSION_REQUEST_CODE, permissions, results);
                        break;
                    }

                    // Returns without a result here; the system answer later calls
                    // onRequestPermissionsResult.
                    requestPermissions(permissions, PERMISSION_REQUEST_CODE);
                    return;
                }

                // Below API 23 there is no runtime request, and every permission is reported
                // denied.
                Log.e(TAG, "acquirePermissions failed !");
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                onRequestPermissionsResult(PERMISSION_REQUEST_CODE, permissions, results);
            }while(false);

        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // Arrays that come back empty, as when a request is interrupted, pass nothing on, so the
        // helper is not called.
        if(requestCode == PERMISSION_REQUEST_CODE && permissions.length > 0) {
            CocosXRPermissionHelper.onAcquirePermissions(permissions, grantResults);
        }
    }
}
