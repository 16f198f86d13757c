package com.cocos.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.cocos.game.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CocosXRPermissionHelperTest {
    private final List<String> mAnswers = new ArrayList<>();

    /** Asks as the engine does; the answer is "permission=result". */
    private void acquire(String permission) {
        CocosXRPermissionHelper.acquirePermissions(new String[]{permission},
                (permissions, results) -> mAnswers.add(permissions[0] + "=" + results[0]));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedOrRequestedPermissionsReachTheCallback() {
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(AppActivity.class).setup().get());
        // CAMERA is in the manifest, so it is granted: answered without a request.
        acquire(Manifest.permission.CAMERA);
        assertEquals(List.of(Manifest.permission.CAMERA + "=0"), mAnswers);
        assertNull(activity.getNextStartedActivityForResult());

        // RECORD_AUDIO is not: the fragment asks the system, and the user's answer comes back.
        acquire(Manifest.permission.RECORD_AUDIO);
        assertEquals(1, mAnswers.size());
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        activity.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0}));
        assertEquals(Manifest.permission.RECORD_AUDIO + "=0", mAnswers.get(1));

        // A stopped activity (state saved) can't take the fragment: the permission is denied.
        Robolectric.buildActivity(AppActivity.class).setup().pause().stop().saveInstanceState(new Bundle());
        acquire(Manifest.permission.CAMERA);
        assertEquals(Manifest.permission.CAMERA + "=-1", mAnswers.get(2));
    }
}
