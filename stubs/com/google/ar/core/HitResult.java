// Stand-in for ARCore's HitResult (com.google.ar.core, not served by any registry): where a hit
// test's ray met a trackable, and how far along the ray.
package com.google.ar.core;

public class HitResult {
    private final Trackable mTrackable;
    private final Pose mHitPose;
    private final float mDistance;

    HitResult(Trackable trackable, Pose hitPose, float distance) {
        mTrackable = trackable;
        mHitPose = hitPose;
        mDistance = distance;
    }

    public Trackable getTrackable() {
        return mTrackable;
    }

    public Pose getHitPose() {
        return mHitPose;
    }

    public float getDistance() {
        return mDistance;
    }

    public Anchor createAnchor() {
        return new Anchor(mHitPose);
    }
}
