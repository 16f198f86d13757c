/*
 * Camera-based AR backend whose only configured feature is image tracking: camera position stays
 * fixed while orientation comes from a rotation sensor. configSession must run first, because it
 * fetches the activity, creates the sensor and registers the feature that startSession and
 * updateSession rely on. startSession builds the projection from the surface size, hooks display
 * rotation, loads the image database and starts the sensor and session. Each updateSession starts
 * the camera once a texture exists, then refreshes geometry, the session, the pose quaternion and
 * every feature. setDisplayGeometry recomputes the camera texture crop and projection for each
 * display rotation.
 */
package com.cocos.arcv;

import android.util.Log;

import com.cocos.arbase.ARFeatureBase;
import com.cocos.arbase.CocosARDisplayRotationHelper;
import com.cocos.arbase.CocosARLibBase;
import com.cocos.lib.CocosActivity;
import com.cocos.lib.GlobalObject;

public class CocosARCVLib extends CocosARLibBase {

    ARSensor sensor;

    /**
     * Field of view in degrees: used as the vertical angle for a portrait start and converted to a
     * vertical angle for a landscape start, so there it acts as the horizontal span.
     */
    final int fov = 67;
    /**
     * Set once in startSession; rotations 1 and 3 in setDisplayGeometry use it to pick the
     * projection formula.
     */
    private boolean isInitializeVertical =false;
    /**
     * Defaults hold until startSession reads the surface size; later projections keep using those
     * start-time values.
     */
    private int screenWidth = 1920, screenHeight = 1080;
    /**
     * Passed to the session on every updateSession call.
     */
    float[] textureTransformMatrix = new float[16];

    private CocosARDisplayRotationHelper mDisplayRotationHelper;
    protected CocosARCVSession arcvSession = new CocosARCVSession();

    final String TAG = "CocosARCVLib";

    public CocosARCVLib() {
        // image tracking is the only feature this backend provides
        mFeatureSupportMask |= FeatureType.ImageTracking.getMask();

        // Four (u, v) pairs covering the whole camera texture until setDisplayGeometry crops it.
        mCameraTexCoords[0] = 0.0f;
        mCameraTexCoords[1] = 0.0f;
        mCameraTexCoords[2] = 0.0f;
        mCameraTexCoords[3] = 1.0f;
        mCameraTexCoords[4] = 1.0f;
        mCameraTexCoords[5] = 0.0f;
        mCameraTexCoords[6] = 1.0f;
        mCameraTexCoords[7] = 1.0f;

        // Indices 0–2 are a fixed position that nothing here changes later; 3–6 start as an
        // identity quaternion with w last and are overwritten by the sensor each frame.
        mCameraPose[0] = 0;
        mCameraPose[1] = 0;
        mCameraPose[2] = 0.0001f;
        mCameraPose[3] = 0;
        mCameraPose[4] = 0;
        mCameraPose[5] = 0;
        mCameraPose[6] = 1;

        android.opengl.Matrix.setIdentityM(mViewMatrix, 0);

        Log.d(TAG, "construct()");
    }

    public CocosARCVSession getSession() {
        return arcvSession;
    }

    @Override
    public int getAPIState() {
        // Returns 5 while running, unless a texture exists and no fresh camera frame has arrived
        // yet; any other state returns -1.
        if (arcvSession.isRunning()) {
            if (mTextureId > 0 && !arcvSession.cameraFrameRefreshed) {
                return -1;
            }
            return 5;
        }
        else
            return -1;

    }

    @Override
    public void configSession(int featureMask) {
        Log.d(TAG, "configSession:" + featureMask);

        // The activity and sensor are created lazily, so repeated calls reuse them.
        if (mActivity == null)
            mActivity = (CocosActivity)GlobalObject.getActivity();

        if (sensor == null)
            sensor = new ARSensor(mActivity.getApplicationContext());

        // Clears any previous configuration so repeated calls do not pile up features.
        mFeatureConfig.removeAll(CocosARLibBase.FeatureType.ALL);

        // clear the feature bits this backend cannot support
        mFeatureSupportMask = featureMask;
        // The support mask starts from the request and loses each bit this backend cannot serve:
        // 0x10, 8, plane detection, face tracking and 0x80.
        if ((featureMask & 0x10) == 0x10) {
            mFeatureSupportMask &= ~0x10;
        }

        if ((featureMask & 8) == 8) {
            mFeatureSupportMask &= ~8;
        }

        if ((featureMask & FeatureType.PlaneDetection.getMask()) == FeatureType.PlaneDetection.getMask()) {
            mFeatureSupportMask &= ~FeatureType.PlaneDetection.getMask();
        }

        if ((featureMask & FeatureType.FaceTracking.getMask()) == FeatureType.FaceTracking.getMask()) {
            mFeatureSupportMask &= ~FeatureType.FaceTracking.getMask();
        }
        if ((featureMask & 0x80) == 0x80) {
            mFeatureSupportMask &= ~0x80;
        }

        // Image tracking is registered whatever mask was requested, and a fresh instance replaces
        // the one from an earlier call.
        ARCVFeatureImageTracking imageTracking = new ARCVFeatureImageTracking(this);
        mFeatures.put(CocosARLibBase.FeatureType.ImageTracking, imageTracking);
        mFeatureConfig.add(CocosARLibBase.FeatureType.ImageTracking);
    }

    @Override
    public void startSession() {

        screenWidth = mActivity.getSurfaceView().getWidth();
        screenHeight = mActivity.getSurfaceView().getHeight();
        Log.d(TAG, "startSession:" + screenWidth + "X" + screenHeight);

        // For a landscape start of 1920x1080 the aspect is 1.778; tan(33.5°)=0.662, divided by
        // 1.778 gives 0.372, so the vertical angle is 2·atan(0.372)≈40.8°.
        if (screenWidth < screenHeight) {
            isInitializeVertical = true;
            android.opengl.Matrix.perspectiveM(mProjMatrix, 0, fov,  screenWidth * 1.0f / screenHeight, mNearClipPlane, mFarClipPlane);
        }else {
            isInitializeVertical = false;
            float aspectRatio = screenWidth * 1.0f / screenHeight;
            float vfov = (float)Math.toDegrees(Math.atan(Math.tan(Math.toRadians(fov/2.0))/aspectRatio)*2.0);
            android.opengl.Matrix.perspectiveM(mProjMatrix, 0, vfov, aspectRatio, mNearClipPlane, mFarClipPlane);
        }

        if (mDisplayRotationHelper == null) {
            mDisplayRotationHelper = new CocosARDisplayRotationHelper(mActivity);
        }

        mDisplayRotationHelper.registerDisplayListener();

        mDisplayRotationHelper.updateViewportChanged(screenWidth, screenHeight);

        // Gives the sensor the current rotation before it is enabled, so its first quaternion
        // matches the screen orientation.
        sensor.updateDisplayRotation(mActivity.getWindowManager().getDefaultDisplay().getRotation());

        if (mFeatureConfig.contains(FeatureType.ImageTracking)) {
            // The OpenCV native library is loaded only when image tracking is configured, and
            // before the database load.
            System.loadLibrary("opencv_java4");
            ((ARCVFeatureImageTracking)getFeature(FeatureType.ImageTracking)).loadImageDatabase();
        }

        sensor.enable();
        arcvSession.start();
    }

    @Override
    public void closeSession() {
        Log.d(TAG, "closeSession");
        sensor.disable();
        arcvSession.close();
        mDisplayRotationHelper.unregisterDisplayListener();
    }

    @Override
    public void resumeSession() {
        Log.d(TAG, "resumeSession");
        arcvSession.resume();
    }

    @Override
    public void pauseSession() {
        Log.d(TAG, "pauseSession");
        arcvSession.pause();
    }

    @Override
    public void updateSession() {

        // While the camera is not started and a texture exists, the call only starts the camera at
        // 1280x720 and returns, so that frame gets no pose or feature update.
        if (mTextureId > 0) {
            if (!arcvSession.isCameraStarted()) {
                arcvSession.startCamera(mTextureId,1280, 720);
                return;
            }
        }

        mDisplayRotationHelper.updateDisplayGeometry(this);

        arcvSession.update(textureTransformMatrix);

        // The sensor quaternion is copied in order into pose slots 3–6.
        float[] quat = sensor.getQuat();
        mCameraPose[3] = quat[0];
        mCameraPose[4] = quat[1];
        mCameraPose[5] = quat[2];
        mCameraPose[6] = quat[3];

        for (ARFeatureBase feature : mFeatures.values()) {
            feature.update();
        }
    }

    @Override
    public void stopTracking(int ttype)
    {
        Log.d(TAG, "stopTracking:" + ttype);
        // Only the image tracking bit has an effect; other types are just logged.
        if (ttype == FeatureType.ImageTracking.getMask())
            arcvSession.pauseImageTracking();

    }

    @Override
    public void resumeTracking(int ttype)
    {
        Log.d(TAG, "resumeTracking:" + ttype);
        if (ttype == FeatureType.ImageTracking.getMask())
            arcvSession.resumeImageTracking();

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

        Log.d(TAG, "setDisplayGeometry:" + rotation + " | size:" + width + " x " + height + "|" + screenWidth + "X" + screenHeight);

        // The sensor may be null if this runs before configSession.
        if (sensor != null)
            sensor.updateDisplayRotation(rotation);

        // Rotations 0 and 2 crop v; rotations 1 and 3 crop the other axis. Values outside 0–3 only
        // update the sensor.
        if (rotation == 0) {
            // For 1080x2340, 0.4615/0.5625=0.8205, giving offset (1−0.8205)/2=0.0897, flipped to
            // 0.9103. The crop then runs from 0.9103 down to 0.0897. A ratio above 1 is clamped,
            // so offset becomes 1 and nothing is cropped.
            float scaleW = 1.0f * width / height / 0.5625f;
            float offset = (1.0f - (scaleW > 1.0f?1.0f:scaleW)) * 0.5f;
            offset = 1.0f - offset;

            mCameraTexCoords[0] = 0.0f;
            mCameraTexCoords[1] = offset;
            mCameraTexCoords[2] = 1.0f;
            mCameraTexCoords[3] = offset;
            mCameraTexCoords[4] = 0.0f;
            mCameraTexCoords[5] = 1.0f - offset;
            mCameraTexCoords[6] = 1.0f;
            mCameraTexCoords[7] = 1.0f - offset;

            android.opengl.Matrix.perspectiveM(mProjMatrix, 0, fov,  screenWidth * 1.0f / screenHeight, mNearClipPlane, mFarClipPlane);
        }else if (rotation == 1) {

            // Long side over short side, so the result does not depend on the order of width and
            // height.
            float scaleH = 0;
            if (width < height) {
                scaleH = (float)height/width;
            }else {
                scaleH = (float)width/height;
            }

            // For 2340x1080, scaleH=2.1667, divided by 1.7778 gives 1.21875, so scaleW=0.8205 and
            // offset=0.0897; the crop spans 0.0897 to 0.9103. For 1920x1080 the span is the full 0
            // to 1.
            float scaleW = 1.0f / (scaleH /(16.0f/9.0f));

            float offset = (1-scaleW)*0.5f;
            mCameraTexCoords[0] = 0.0f;
            mCameraTexCoords[1] = offset;
            mCameraTexCoords[2] = 0.0f;
            mCameraTexCoords[3] = offset + scaleW;
            mCameraTexCoords[4] = 1.0f;
            mCameraTexCoords[5] = offset;
            mCameraTexCoords[6] = 1.0f;
            mCameraTexCoords[7] = offset + scaleW;

            // Uses the start-time screen size. For a portrait start of 1080x1920 the aspect is
            // 0.5625; tan(33.5°)·0.5625=0.372, so the angle passed is ≈40.8°.
            if (isInitializeVertical) {
                float aspectRatio = screenWidth * 1.0f / screenHeight;
                float hfov = (float)Math.toDegrees(Math.atan(Math.tan(Math.toRadians(fov/2.0))*aspectRatio)*2.0);
                android.opengl.Matrix.perspectiveM(mProjMatrix, 0, hfov, screenWidth * 1.0f / screenHeight, mNearClipPlane, mFarClipPlane);
            }else {
                float aspectRatio = screenWidth * 1.0f / screenHeight;
                float vfov = (float)Math.toDegrees(Math.atan(Math.tan(Math.toRadians(fov/2.0))/aspectRatio)*2.0);
                android.opengl.Matrix.perspectiveM(mProjMatrix, 0, vfov, aspectRatio, mNearClipPlane, mFarClipPlane);
            }
        }

        // Starts a second if-chain, but a single rotation value can match only one branch across
        // both chains.
        if (rotation == 2) {
            float scaleW = 1.0f * width / height / 0.5625f;
            float offset = (1.0f - (scaleW > 1.0f?1.0f:scaleW)) * 0.5f;

            // Same crop as rotation 0, but u is mirrored and the offset is not flipped, so v runs
            // from offset up to 1−offset.
            mCameraTexCoords[0] = 1.0f;
            mCameraTexCoords[1] = offset;
            mCameraTexCoords[2] = 0.0f;
            mCameraTexCoords[3] = offset;
            mCameraTexCoords[4] = 1.0f;
            mCameraTexCoords[5] = 1.0f - offset;
            mCameraTexCoords[6] = 0.0f;
            mCameraTexCoords[7] = 1.0f - offset;

            android.opengl.Matrix.perspectiveM(mProjMatrix, 0, fov,  screenWidth * 1.0f / screenHeight, mNearClipPlane, mFarClipPlane);
        }else if (rotation == 3) {

            // Swaps so W is the long side, which makes the scale the same as in rotation 1 for
            // either size order.
            int W = width;
            int H = height;

            if (width < height) {
                W = height;
                H = width;

            }

            float scaleW = 1.0f / (1.0f * W / H / 1.7777778f);
            float offset = (1-scaleW)*0.5f;

            // Mirror of rotation 1: u runs from 1 to 0 and the v span is walked in reverse order.
            mCameraTexCoords[0] = 1.0f;
            mCameraTexCoords[1] = offset + scaleW;
            mCameraTexCoords[2] = 1.0f;
            mCameraTexCoords[3] = offset;
            mCameraTexCoords[4] = 0.0f;
            mCameraTexCoords[5] = offset+scaleW;
            mCameraTexCoords[6] = 0.f;
            mCameraTexCoords[7] = offset;

            if (isInitializeVertical) {
                float aspectRatio = screenWidth * 1.0f / screenHeight;
                float hfov = (float)Math.toDegrees(Math.atan(Math.tan(Math.toRadians(fov/2.0))*aspectRatio)*2.0);
                android.opengl.Matrix.perspectiveM(mProjMatrix, 0, hfov, screenWidth * 1.0f / screenHeight, mNearClipPlane, mFarClipPlane);
            }else {
                float aspectRatio = screenWidth * 1.0f / screenHeight;
                float vfov = (float)Math.toDegrees(Math.atan(Math.tan(Math.toRadians(fov/2.0))/aspectRatio)*2.0);
                android.opengl.Matrix.perspectiveM(mProjMatrix, 0, vfov, aspectRatio, mNearClipPlane, mFarClipPlane);
            }
        }
    }

    /**
     * Returns half of the visible height at the given depth, with fov treated as vertical, in both
     * entries. For zDepth −2: tan(33.5°)·2·2=2.648, so each entry is 1.324.
     */
    public float[] getCenterSize(float zDepth) {
        float vfov = fov;
        float centerHeight = (float)(Math.tan(Math.toRadians(vfov/2.0))*2.0*Math.abs(zDepth));
        float[] center = new float[2];
        center[0] = center[1] = centerHeight*0.5f;
        return center;
    }

    /**
     * Anchors and raycasts are not provided by this backend, so these overrides return empty
     * arrays, zero or false.
     */
    @Override
    public float[] getAnchorPose(int anchorId) {
        return new float[0];
    }

    @Override
    public float[] getRaycastPose() {
        return new float[0];
    }

    @Override
    public int getRaycastTrackableId() {
        return 0;
    }

    @Override
    public int getRaycastTrackableType() {
        return 0;
    }

    @Override
    public int hitAttachAnchor(int renderID) {
        return 0;
    }

    @Override
    public boolean raycast(float x, float y, int trackableType) {
        return false;
    }

    @Override
    public int tryHitAttachAnchor(int renderID) {
        return 0;
    }
}
