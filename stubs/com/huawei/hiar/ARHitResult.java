// Stand-in for AREngine's hit result (com.huawei.hiar, a device service not served here): where a
// screen ray met a plane.
package com.huawei.hiar;

public class ARHitResult {
    private final ARPose mHitPose;
    private final ARTrackable mTrackable;
    private final float mDistance;

    ARHitResult(ARPose hitPose, ARTrackable trackable, float distance) {
        mHitPose = hitPose;
        mTrackable = trackable;
        mDistance = distance;
    }

    public ARPose getHitPose() {
        return mHitPose;
    }

    public ARTrackable getTrackable() {
        return mTrackable;
    }

    public float getDistance() {
        return mDistance;
    }

    public ARAnchor createAnchor() {
        return new ARAnchor(mHitPose);
    }
}
