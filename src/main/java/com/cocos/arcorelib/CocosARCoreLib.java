/*
 * configSession creates the Session once and rebuilds the feature set from the engine's mask.
 * startSession applies each feature's settings to a Config, sets the camera texture, arms the
 * rotation helper with the surface size and resumes the session. updateSession then runs once a
 * frame: it pushes pending display geometry, takes the new Frame, caches the camera pose, matrices
 * and texture coordinates, and updates every feature. raycast keeps a HitResult for the getRaycast
 * methods and hitAttachAnchor, which registers the anchor it creates as a trackable.
 */
package com.cocos.arcorelib;

import android.util.Log;
import android.view.SurfaceView;

import com.cocos.arbase.ARFeatureBase;
import com.cocos.arbase.CocosARDisplayRotationHelper;
import com.cocos.arbase.CocosARLibBase;
import com.cocos.lib.CocosActivity;
import com.cocos.lib.GlobalObject;
import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

/**
 * The ARCore backend: plane detection and image tracking, raycasts against planes and anchors.
 */
public class CocosARCoreLib extends CocosARLibBase {

    /**
     * The view's corners in normalized device coordinates: bottom left, bottom right, top left,
     * top right.
     */
    private static final float[] NDC_QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    /**
     * Created once, in the first configSession, and reused by later ones.
     */
    private Session mSession;
    /**
     * The frame of the last updateSession; null before the first, which getAPIState checks.
     */
    private Frame mFrame;
    private CocosARDisplayRotationHelper mDisplayRotationHelper;
    /**
     * The hit kept by the last raycast; null when that raycast found none.
     */
    private HitResult mHitResult;
    /**
     * Written only on a hit, so it holds the type of the last successful raycast.
     */
    private int mHitTrackableType;

    final String TAG = "CocosARCoreLib";

    public Session getSession() {
        return mSession;
    }

    public Frame getFrame() {
        return mFrame;
    }

    public Pose getCameraOrientedPose() {
        return mFrame.getCamera().getDisplayOrientedPose();
    }

    /**
     * Writes tx, ty, tz, qx, qy, qz, qw from index on.
     */
    public static void copyPoseToArray(Pose pose, float[] array, int index) {
        // array needs index + 7 slots; for example, index 5 fills slots 5 to 11.
        array[index++] = pose.tx();
        array[index++] = pose.ty();
        array[index++] = pose.tz();
        array[index++] = pose.qx();
        array[index++] = pose.qy();
        array[index++] = pose.qz();
        array[index] = pose.qw();
    }

    @Override
    public int getAPIState() {
        // The camera's tracking state decides; before the first update mFrame is null and -1
        // results.
        if (mFrame != null && mFrame.getCamera().getTrackingState() == TrackingState.TRACKING)
            return 5;
        else
            return -1;
    }

    @Override
    public void configSession(int featureMask) {
        Log.d(TAG, "configSession:" + featureMask);

        // A Session needs the activity, which is taken from the engine only the first time.
        if (mActivity == null)
            mActivity = (CocosActivity)GlobalObject.getActivity();

        if (mSession == null)
            mSession = new Session(mActivity);

        // Both are cleared, so a type left out of the new mask is dropped, and kept types get new
        // feature objects without earlier settings; settings must follow configSession.
        mFeatureConfig.clear();
        mFeatures.clear();
        // Only the plane and image bits are read; for example, mask 0x62 builds two features, and
        // face tracking's 0x40 builds none.
        if ((featureMask & FeatureType.PlaneDetection.getMask()) != 0) {
            addFeature(FeatureType.PlaneDetection, new ARCoreFeaturePlaneDetection(this));
        }
        if ((featureMask & FeatureType.ImageTracking.getMask()) != 0) {
            addFeature(FeatureType.ImageTracking, new ARCoreFeatureImageTracking(this));
        }

        // Rebuilt from what was added, so it reports only the honoured bits; 0x62 gives 0x22.
        mFeatureSupportMask = 0;
        for (FeatureType type : mFeatureConfig) {
            mFeatureSupportMask |= type.getMask();
        }
    }

    private void addFeature(FeatureType type, ARFeatureBase feature) {
        mFeatures.put(type, feature);
        mFeatureConfig.add(type);
    }

    @Override
    public void startSession() {
        // Features configure here, so images the engine added after configSession are loaded.
        Config config = new Config(mSession);
        if (mFeatureConfig.contains(FeatureType.PlaneDetection)) {
            ((ARCoreFeaturePlaneDetection)getFeature(FeatureType.PlaneDetection)).configure(config);
        }
        if (mFeatureConfig.contains(FeatureType.ImageTracking)) {
            ((ARCoreFeatureImageTracking)getFeature(FeatureType.ImageTracking)).configure(config);
        }
        mSession.configure(config);
        // The engine's texture must be set by setCameraTextureName before this call, or 0 is
        // passed.
        mSession.setCameraTextureName(mTextureId);

        // The helper is created once and kept; after closeSession's unregister, the same helper
        // registers again.
        if (mDisplayRotationHelper == null) {
            mDisplayRotationHelper = new CocosARDisplayRotationHelper(mActivity);
        }
        mDisplayRotationHelper.registerDisplayListener();
        SurfaceView view = mActivity.getSurfaceView();
        Log.d(TAG, "startSession:" + view.getWidth() + "X" + view.getHeight());
        // Flags the geometry as changed, so the first updateSession sends the rotation and this
        // surface size.
        mDisplayRotationHelper.updateViewportChanged(view.getWidth(), view.getHeight());

        // Resumed last, once config, texture and the geometry flag are all in place.
        mSession.resume();
    }

    @Override
    public void closeSession() {
        Log.d(TAG, "closeSession");
        mSession.close();
        mDisplayRotationHelper.unregisterDisplayListener();
    }

    @Override
    public void resumeSession() {
        Log.d(TAG, "resumeSession");
        mSession.resume();
    }

    @Override
    public void pauseSession() {
        Log.d(TAG, "pauseSession");
        mSession.pause();
    }

    @Override
    public void updateSession() {
        // The display geometry goes to the session before the update that applies it.
        mDisplayRotationHelper.updateDisplayGeometry(this);
        mFrame = mSession.update();

        Camera camera = mFrame.getCamera();
        // The getters return these cached arrays themselves, so callers see them change with each
        // update.
        copyPoseToArray(camera.getDisplayOrientedPose(), mCameraPose, 0);
        camera.getViewMatrix(mViewMatrix, 0);
        camera.getProjectionMatrix(mProjMatrix, 0, mNearClipPlane, mFarClipPlane);

        // Recomputed only when rotation or size changed; until the first change, all eight
        // coordinates stay 0.
        if (mFrame.hasDisplayGeometryChanged()) {
            // Maps each NDC_QUAD corner to its point on the camera texture, in the same order, as
            // eight floats.
            mFrame.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, NDC_QUAD,
                    Coordinates2d.TEXTURE_NORMALIZED, mCameraTexCoords);
        }

        // Features update after mFrame holds the new frame they read.
        for (ARFeatureBase feature : mFeatures.values()) {
            feature.update();
        }
    }

    @Override
    public void stopTracking(int ttype) {
        Log.d(TAG, "stopTracking:" + ttype);
        setFeatureEnable(ttype, false);
    }

    @Override
    public void resumeTracking(int ttype) {
        Log.d(TAG, "resumeTracking:" + ttype);
        setFeatureEnable(ttype, true);
    }

    /**
     * ttype must equal one mask exactly: a combined mask such as 0x22 matches no type, and a type
     * that is not configured is skipped.
     */
    private void setFeatureEnable(int ttype, boolean enable) {
        for (FeatureType type : mFeatureConfig) {
            if (type.getMask() == ttype) {
                getFeature(type).setEnable(enable);
            }
        }
    }

    @Override
    public float[] getCameraPose() {
        return mCameraPose;
    }

    @Override
    public float[] getCameraViewMatrix() {
        return mViewMatrix;
    }

    @Override
    public float[] getCameraProjectionMatrix() {
        return mProjMatrix;
    }

    @Override
    public float[] getCameraTexCoords() {
        return mCameraTexCoords;
    }

    @Override
    public void setDisplayGeometry(int rotation, int width, int height) {
        Log.d(TAG, "setDisplayGeometry:" + rotation + " | size:" + width + " x " + height);
        mSession.setDisplayGeometry(rotation, width, height);
    }

    @Override
    public float[] getAnchorPose(int anchorId) {
        float[] pose = new float[7];
        // anchorId must be a ref returned by hitAttachAnchor and not recycled since.
        copyPoseToArray(((Anchor)getTrackable(anchorId)).getPose(), pose, 0);
        return pose;
    }

    @Override
    public float[] getRaycastPose() {
        float[] pose = new float[7];
        copyPoseToArray(mHitResult.getHitPose(), pose, 0);
        return pose;
    }

    /**
     * The hit trackable's ref, or -1 while no feature has reported it.
     */
    @Override
    public int getRaycastTrackableId() {
        Integer ref = getTrackableRef(mHitResult.getTrackable());
        return ref == null ? -1 : ref;
    }

    @Override
    public int getRaycastTrackableType() {
        return mHitTrackableType;
    }

    @Override
    public int hitAttachAnchor(int renderID) {
        // The new anchor goes into the trackable registry, where getAnchorPose finds it by the
        // returned ref.
        int anchorId = addTrackableRef(mHitResult.createAnchor());
        Log.d(TAG, "hitAttachAnchor:" + renderID + " -> " + anchorId);
        return anchorId;
    }

    /**
     * Keeps the nearest hit on a tracked trackable of trackableType; only planes (0x02) are hit.
     */
    @Override
    public boolean raycast(float x, float y, int trackableType) {
        // Cleared first, so a miss or an unsupported type leaves no old hit for
        // tryHitAttachAnchor.
        mHitResult = null;
        if (trackableType == FeatureType.PlaneDetection.getMask()) {
            for (HitResult hit : mFrame.hitTest(x, y)) {
                // Hits on other trackables and on planes not tracking now are skipped; the loop
                // stops at the first plane left.
                if (hit.getTrackable() instanceof Plane
                        && hit.getTrackable().getTrackingState() == TrackingState.TRACKING) {
                    mHitResult = hit;
                    mHitTrackableType = trackableType;
                    break;
                }
            }
        }
        return mHitResult != null;
    }

    @Override
    public int tryHitAttachAnchor(int renderID) {
        // With no kept hit, -1 is returned and no anchor is created.
        if (mHitResult == null)
            return -1;
        return hitAttachAnchor(renderID);
    }
}
