/*
 * Each backend fills mFeatures and mFeatureConfig when configured and derives mFeatureSupportMask
 * from them. The camera arrays are filled by the backend's frame update and returned by the
 * getters. The trackable registry holds two maps kept as inverses of each other: addTrackableRef
 * writes both, and recycleTrackableRef removes from both. Features register what they report, and
 * getTrackableRef finds the ref of a trackable found again.
 */
package com.cocos.arbase;

import com.cocos.lib.CocosActivity;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * What every AR backend holds and what the engine calls on it each frame. The trackable registry
 * gives each trackable an int ref that the engine uses to name it.
 */
public abstract class CocosARLibBase {

    /**
     * Each mask is a single bit, so several types OR into one feature mask; for example, plane
     * detection and image tracking give 0x22.
     */
    public enum FeatureType {
        PlaneDetection(0x02),
        ImageTracking(0x20),
        FaceTracking(0x40);

        public static final EnumSet<FeatureType> ALL = EnumSet.allOf(FeatureType.class);

        private final int mMask;

        FeatureType(int mask) {
            mMask = mask;
        }

        public int getMask() {
            return mMask;
        }
    }

    protected CocosActivity mActivity;
    /**
     * The OR of the masks of the configured features; 0 until a backend is configured.
     */
    protected int mFeatureSupportMask = 0;
    protected EnumSet<FeatureType> mFeatureConfig = EnumSet.noneOf(FeatureType.class);
    /**
     * One feature per type; the backend updates every feature in it once a frame.
     */
    protected Map<FeatureType, ARFeatureBase> mFeatures = new HashMap<>();

    /**
     * Texture coordinates of the camera image's four corners, pose as position then quaternion
     * x,y,z,w, and column-major 4x4 matrices.
     */
    protected float[] mCameraTexCoords = new float[8];
    protected float[] mCameraPose = new float[7];
    protected float[] mViewMatrix = new float[16];
    protected float[] mProjMatrix = new float[16];

    /**
     * The GL texture the camera image goes to, given by the engine; 0 until then.
     */
    protected int mTextureId = 0;
    /**
     * The near and far distances used to build the projection matrix.
     */
    protected float mNearClipPlane = 0.01f;
    protected float mFarClipPlane = 1000.0f;

    private final Map<Integer, Object> mTrackables = new HashMap<>();
    private final Map<Object, Integer> mTrackableRefs = new HashMap<>();
    /**
     * Starts at 1 and only grows, so 0 is never a ref, and a recycled ref is not handed out again.
     */
    private int mNextTrackableRef = 1;

    public int getSupportMask() {
        return mFeatureSupportMask;
    }

    public void setCameraTextureName(int textureId) {
        mTextureId = textureId;
    }

    public ARFeatureBase getFeature(FeatureType type) {
        return mFeatures.get(type);
    }

    /**
     * Adding the same trackable twice gives it a second ref; the reverse map then keeps only the
     * newest one, while both stay in mTrackables.
     */
    public int addTrackableRef(Object trackable) {
        int ref = mNextTrackableRef++;
        mTrackables.put(ref, trackable);
        mTrackableRefs.put(trackable, ref);
        return ref;
    }

    /**
     * Null, not 0, for a trackable never registered or already recycled.
     */
    public Integer getTrackableRef(Object trackable) {
        return mTrackableRefs.get(trackable);
    }

    public Object getTrackable(int ref) {
        return mTrackables.get(ref);
    }

    /**
     * An unknown or already recycled ref is ignored.
     */
    public void recycleTrackableRef(int ref) {
        Object trackable = mTrackables.remove(ref);
        if (trackable != null) {
            mTrackableRefs.remove(trackable);
        }
    }

    public abstract int getAPIState();

    public abstract void configSession(int featureMask);

    public abstract void startSession();

    public abstract void closeSession();

    public abstract void resumeSession();

    public abstract void pauseSession();

    public abstract void updateSession();

    /**
     * trackingType is a single FeatureType mask, for example 0x02 for plane detection.
     */
    public abstract void stopTracking(int trackingType);

    public abstract void resumeTracking(int trackingType);

    public abstract float[] getCameraPose();

    public abstract float[] getCameraViewMatrix();

    public abstract float[] getCameraProjectionMatrix();

    public abstract float[] getCameraTexCoords();

    public abstract void setDisplayGeometry(int rotation, int width, int height);

    public abstract float[] getAnchorPose(int anchorId);

    public abstract float[] getRaycastPose();

    public abstract int getRaycastTrackableId();

    public abstract int getRaycastTrackableType();

    public abstract int hitAttachAnchor(int renderID);

    /**
     * Returns whether a hit was found; getRaycastPose, the other getRaycast methods and
     * tryHitAttachAnchor read the hit it keeps.
     */
    public abstract boolean raycast(float x, float y, int trackableType);

    public abstract int tryHitAttachAnchor(int renderID);
}
