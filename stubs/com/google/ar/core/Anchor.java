// Stand-in for ARCore's Anchor (com.google.ar.core, not served by any registry): it keeps the pose
// it was made at.
package com.google.ar.core;

public class Anchor {
    private final Pose mPose;

    Anchor(Pose pose) {
        mPose = pose;
    }

    public Pose getPose() {
        return mPose;
    }
}
