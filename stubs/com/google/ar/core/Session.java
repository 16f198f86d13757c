// Stand-in for ARCore's Session (com.google.ar.core, not served by any registry): no camera and
// no tracking of its own. A test plays the device: setCamera, addPlane, placeImage, then moves,
// subsumes or loses what it placed; update() returns a Frame listing what changed since the last.
package com.google.ar.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Session {
    final Set<Trackable> mUpdated = new LinkedHashSet<>();
    private final List<Plane> mPlanes = new ArrayList<>();
    private Config mConfig;
    private boolean mResumed;
    private Pose mCameraPose = new Pose(new float[3], new float[] {0, 0, 0, 1});
    private float mCameraFovY = 60;
    private boolean mDisplayGeometryChanged;
    private int mWidth;
    private int mHeight;

    public Session(Context context) {
    }

    public void configure(Config config) {
        mConfig = config;
    }

    public Config getConfig() {
        return mConfig;
    }

    public void setCameraTextureName(int textureId) {
    }

    public void resume() {
        mResumed = true;
    }

    public void pause() {
        mResumed = false;
    }

    public void close() {
        mResumed = false;
    }

    public void setDisplayGeometry(int rotation, int width, int height) {
        mWidth = width;
        mHeight = height;
        mDisplayGeometryChanged = true;
    }

    /**
     * The camera tracks while the session is resumed.
     */
    public Frame update() {
        Camera camera = new Camera(mResumed ? TrackingState.TRACKING : TrackingState.PAUSED, mCameraPose,
                mCameraFovY, (float) mWidth / mHeight);
        Frame frame = new Frame(camera, new ArrayList<>(mUpdated), mPlanes, mDisplayGeometryChanged, mWidth,
                mHeight);
        mUpdated.clear();
        mDisplayGeometryChanged = false;
        return frame;
    }

    public void setCamera(Pose pose, float fovY) {
        mCameraPose = pose;
        mCameraFovY = fovY;
    }

    public Plane addPlane(Plane.Type type, Pose centerPose, float extentX, float extentZ) {
        Plane plane = new Plane(this, type, centerPose, extentX, extentZ);
        mPlanes.add(plane);
        return plane;
    }

    /**
     * The image found at centerPose, or null when its name is not in the configured database.
     */
    public AugmentedImage placeImage(String name, Pose centerPose) {
        AugmentedImageDatabase database = mConfig.getAugmentedImageDatabase();
        int index = database == null ? -1 : database.mNames.indexOf(name);
        return index < 0 ? null : new AugmentedImage(this, centerPose, index, database.mSizes.get(index));
    }
}
