// Stand-in for AREngine's session (com.huawei.hiar, a device service not served here). It has no
// camera and tracks nothing itself: a test plays the device through the controls at the end.
package com.huawei.hiar;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ARSession {
    private ARConfigBase mConfig;
    private boolean mResumed;
    private ARPose mCameraPose = new ARPose(new float[3], new float[] {0, 0, 0, 1});
    private boolean mDisplayGeometryChanged;
    int mRotation;
    int mWidth = 1;
    int mHeight = 1;
    private final List<ARTrackable> mTrackables = new ArrayList<>();
    private final Set<ARTrackable> mChanged = new LinkedHashSet<>();

    public ARSession(Context context) {
    }

    public void configure(ARConfigBase config) {
        mConfig = config;
    }

    public void setCameraTextureName(int textureId) {
        // no camera image to write into it
    }

    public void resume() {
        mResumed = true;
    }

    public void pause() {
        mResumed = false;
    }

    public void stop() {
        mResumed = false;
    }

    public void setDisplayGeometry(int rotation, int width, int height) {
        mRotation = rotation;
        mWidth = width;
        mHeight = height;
        mDisplayGeometryChanged = true;
    }

    /**
     * A frame with what changed since the last update; the camera tracks while the session runs.
     */
    public ARFrame update() {
        List<ARTrackable> updated = found(mChanged);
        mChanged.clear();
        ARTrackable.TrackingState state = mResumed ? ARTrackable.TrackingState.TRACKING : ARTrackable.TrackingState.PAUSED;
        ARFrame frame = new ARFrame(this, new ARCamera(mCameraPose, state, mWidth / (float) mHeight), updated, mDisplayGeometryChanged);
        mDisplayGeometryChanged = false;
        return frame;
    }

    public <T extends ARTrackable> Collection<T> getAllTrackables(Class<T> type) {
        return select(found(mTrackables), type);
    }

    static <T extends ARTrackable> List<T> select(Collection<ARTrackable> trackables, Class<T> type) {
        List<T> selected = new ArrayList<>();
        for (ARTrackable trackable : trackables) {
            if (type.isInstance(trackable)) {
                selected.add(type.cast(trackable));
            }
        }
        return selected;
    }

    /**
     * What the device finds of these: an image only by its name in the configured database, or by
     * its cloud image id while cloud recognition (enable item 32) is on.
     */
    private List<ARTrackable> found(Collection<ARTrackable> trackables) {
        List<ARTrackable> found = new ArrayList<>();
        for (ARTrackable trackable : trackables) {
            if (trackable instanceof ARAugmentedImage) {
                ARAugmentedImage image = (ARAugmentedImage) trackable;
                boolean inDatabase = mConfig.mImageDatabase != null && mConfig.mImageDatabase.mNames.contains(image.getName());
                boolean inCloud = (mConfig.mEnableItem & 32L) != 0 && image.getCloudImageId() != null;
                if (!inDatabase && !inCloud) {
                    continue;
                }
            }
            found.add(trackable);
        }
        return found;
    }

    // Test controls: the test plays the device.

    public void setCameraPose(ARPose pose) {
        mCameraPose = pose;
    }

    public <T extends ARTrackable> T place(T trackable) {
        mTrackables.add(trackable);
        mChanged.add(trackable);
        return trackable;
    }

    public void move(ARTrackable trackable, ARPose pose) {
        trackable.mPose = pose;
        mChanged.add(trackable);
    }

    public void subsume(ARPlane plane, ARPlane by) {
        plane.mSubsumedBy = by;
        mChanged.add(plane);
    }

    public void lose(ARTrackable trackable) {
        trackable.mState = ARTrackable.TrackingState.STOPPED;
        mChanged.add(trackable);
    }

    /**
     * The configuration the backend gave the session.
     */
    public ARConfigBase getConfig() {
        return mConfig;
    }
}
