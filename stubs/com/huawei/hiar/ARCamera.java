// Stand-in for AREngine's camera (com.huawei.hiar, a device service not served here): the pose the
// test set, and a perspective of fixed vertical field of view over the display's aspect.
package com.huawei.hiar;

import android.opengl.Matrix;

public class ARCamera {
    static final float FOV_Y = 60;

    private final ARPose mPose;
    private final ARTrackable.TrackingState mState;
    private final float mAspect;

    ARCamera(ARPose pose, ARTrackable.TrackingState state, float aspect) {
        mPose = pose;
        mState = state;
        mAspect = aspect;
    }

    public ARTrackable.TrackingState getTrackingState() {
        return mState;
    }

    public ARPose getDisplayOrientedPose() {
        return mPose;
    }

    public void getViewMatrix(float[] dst, int offset) {
        mPose.inverse().toMatrix(dst, offset);
    }

    public void getProjectionMatrix(float[] dst, int offset, float near, float far) {
        Matrix.perspectiveM(dst, offset, FOV_Y, mAspect, near, far);
    }
}
