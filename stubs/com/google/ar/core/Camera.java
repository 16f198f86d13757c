// Stand-in for ARCore's Camera (com.google.ar.core, not served by any registry): the pose and
// vertical field of view a test gave Session.setCamera, on the viewport of setDisplayGeometry.
package com.google.ar.core;

import android.opengl.Matrix;

public class Camera {
    private final TrackingState mTrackingState;
    private final Pose mPose;
    private final float mFovY;
    private final float mAspect;

    Camera(TrackingState trackingState, Pose pose, float fovY, float aspect) {
        mTrackingState = trackingState;
        mPose = pose;
        mFovY = fovY;
        mAspect = aspect;
    }

    public TrackingState getTrackingState() {
        return mTrackingState;
    }

    public Pose getDisplayOrientedPose() {
        return mPose;
    }

    public void getViewMatrix(float[] dest, int offset) {
        mPose.inverse().toMatrix(dest, offset);
    }

    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        Matrix.perspectiveM(dest, offset, mFovY, mAspect, near, far);
    }

    /**
     * The world-space direction through a point of the viewport, normalized device coordinates.
     */
    float[] rayDirection(float ndcX, float ndcY) {
        float t = (float) Math.tan(Math.toRadians(mFovY / 2));
        return mPose.rotateVector(new float[] {ndcX * t * mAspect, ndcY * t, -1});
    }
}
