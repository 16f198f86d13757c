/*
 * Runs the AREngine backend on the engine's activity. configSession builds one feature object for
 * each known bit of the mask, and startSession then picks an AR config from those features, lets
 * the plane and image features fill it in, binds the engine's camera texture and resumes the
 * session. Each updateSession pushes the display geometry, takes a new frame, copies the camera
 * pose, view and projection into the base class arrays, and updates every feature. A raycast keeps
 * one hit, which the raycast pose, trackable, anchor and attach calls read until the next raycast.
 */
package com.cocos.arenginelib;

import android.util.Log;

import com.cocos.arbase.ARFeatureBase;
import com.cocos.arbase.CocosARDisplayRotationHelper;
import com.cocos.arbase.CocosARLibBase;
import com.cocos.lib.CocosActivity;
import com.cocos.lib.GlobalObject;
import com.huawei.hiar.ARAnchor;
import com.huawei.hiar.ARCamera;
import com.huawei.hiar.ARConfigBase;
import com.huawei.hiar.ARFaceTrackingConfig;
import com.huawei.hiar.ARFrame;
import com.huawei.hiar.ARHitResult;
import com.huawei.hiar.ARImageTrackingConfig;
import com.huawei.hiar.ARPlane;
import com.huawei.hiar.ARPose;
import com.huawei.hiar.ARSession;
import com.huawei.hiar.ARTrackable;
import com.huawei.hiar.ARWorldTrackingConfig;

import java.nio.FloatBuffer;
import java.util.EnumSet;

/**
 * The AREngine backend: an ARSession on the engine's activity, the frame of its last update, and
 * the plane, image and face features the engine asked for.
 */
public class CocosAREngineLib extends CocosARLibBase {
  private static final String TAG = "CocosAREngineLib";

  /**
   * The display's corners as u, v pairs, turned into camera texture coordinates by the frame.
   */
  private static final float[] DISPLAY_UV = {0, 0, 0, 1, 1, 0, 1, 1};

  /**
   * Created by the first configSession and reused by later ones, which only rebuild the features.
   */
  private ARSession mSession;
  /**
   * Null until the first updateSession, so getCameraOrientedPose and raycast need one to have run
   * first; getAPIState checks for null instead.
   */
  private ARFrame mFrame;
  /**
   * Created by the first startSession, so closeSession and updateSession depend on a prior
   * startSession.
   */
  private CocosARDisplayRotationHelper mDisplayRotationHelper;
  /**
   * The hit the last raycast kept, or null.
   */
  private ARHitResult mHitResult;

  public ARSession getSession() {
    return mSession;
  }

  public ARFrame getFrame() {
    return mFrame;
  }

  public ARPose getCameraOrientedPose() {
    return mFrame.getCamera().getDisplayOrientedPose();
  }

  /**
   * Writes tx, ty, tz, qx, qy, qz, qw at dst[index].
   */
  public static void copyPoseToArray(ARPose pose, float[] dst, int index) {
    // Seven floats are written, so dst needs at least index + 7 slots; with index 0 the position
    // fills 0 to 2 and the quaternion fills 3 to 6.
    dst[index++] = pose.tx();
    dst[index++] = pose.ty();
    dst[index++] = pose.tz();
    dst[index++] = pose.qx();
    dst[index++] = pose.qy();
    dst[index++] = pose.qz();
    dst[index] = pose.qw();
  }

  @Override
  public int getAPIState() {
    // State 5 only while the last frame's camera is tracking; before any update, or while tracking
    // is lost, the state is -1.
    if (mFrame != null && mFrame.getCamera().getTrackingState() == ARTrackable.TrackingState.TRACKING) {
      return 5;
    }
    return -1;
  }

  @Override
  public void configSession(int featureMask) {
    Log.d(TAG, "configSession:" + featureMask);
    // The activity is fetched once, and the session is bound to it on the first call only.
    if (mActivity == null) {
      mActivity = (CocosActivity) GlobalObject.getActivity();
    }
    if (mSession == null) {
      mSession = new ARSession(mActivity);
    }

    // Clearing first makes each call replace the previous feature set, so a mask of 0 leaves no
    // features and a support mask of 0.
    mFeatures.clear();
    mFeatureConfig.clear();
    mFeatureSupportMask = 0;
    // AREngine has every feature type the engine knows.
    for (FeatureType type : FeatureType.ALL) {
      // Bits that match no known type are skipped, so the support mask ends as featureMask with
      // only the known type bits kept.
      if ((featureMask & type.getMask()) == 0) {
        continue;
      }
      // Plane detection and image tracking get their own features, and any other type in the mask
      // gets the face-tracking one.
      ARFeatureBase feature = type == FeatureType.PlaneDetection ? new AREngineFeaturePlaneDetection(this)
          : type == FeatureType.ImageTracking ? new AREngineFeatureImageTracking(this)
          : new AREngineFeatureFaceTracking(this);
      mFeatures.put(type, feature);
      mFeatureConfig.add(type);
      mFeatureSupportMask |= type.getMask();
    }
  }

  @Override
  public void startSession() {
    // Faces need the front camera's config; images alone their own; planes, with or without
    // images, world tracking.
    ARConfigBase config;
    if (mFeatureConfig.contains(FeatureType.FaceTracking)) {
      config = new ARFaceTrackingConfig(mSession);
    } else if (mFeatureConfig.equals(EnumSet.of(FeatureType.ImageTracking))) {
      config = new ARImageTrackingConfig(mSession);
    } else {
      config = new ARWorldTrackingConfig(mSession);
    }

    AREngineFeaturePlaneDetection planes = (AREngineFeaturePlaneDetection) getFeature(FeatureType.PlaneDetection);
    // Planes can only be set up on a world-tracking config, so when faces are also requested the
    // face config wins and the plane settings are skipped.
    if (planes != null && config instanceof ARWorldTrackingConfig) {
      planes.configure((ARWorldTrackingConfig) config);
    }
    AREngineFeatureImageTracking images = (AREngineFeatureImageTracking) getFeature(FeatureType.ImageTracking);
    if (images != null) {
      // The image feature takes whichever config was chosen: face, image-only or world.
      images.configure(config);
    }

    // The config and the camera texture are set before resume, so the first frame already draws
    // into the engine's texture.
    mSession.configure(config);
    mSession.setCameraTextureName(mTextureId);

    if (mDisplayRotationHelper == null) {
      mDisplayRotationHelper = new CocosARDisplayRotationHelper(mActivity);
    }
    mDisplayRotationHelper.registerDisplayListener();
    // The current surface size is given at once, so the first updateDisplayGeometry has a viewport
    // before any rotation event arrives.
    mDisplayRotationHelper.updateViewportChanged(mActivity.getSurfaceView().getWidth(), mActivity.getSurfaceView().getHeight());
    mSession.resume();
  }

  @Override
  public void closeSession() {
    Log.d(TAG, "closeSession");
    mSession.stop();
    // The listener registered in startSession is removed here; the helper itself stays for a later
    // startSession.
    mDisplayRotationHelper.unregisterDisplayListener();
  }

  @Override
  public void resumeSession() {
    mSession.resume();
  }

  @Override
  public void pauseSession() {
    mSession.pause();
  }

  @Override
  public void updateSession() {
    // The display geometry goes to the session first, so this frame already reports its change.
    mDisplayRotationHelper.updateDisplayGeometry(this);
    mFrame = mSession.update();

    ARCamera camera = mFrame.getCamera();
    // The display-oriented pose fills all seven slots of mCameraPose.
    copyPoseToArray(camera.getDisplayOrientedPose(), mCameraPose, 0);
    camera.getViewMatrix(mViewMatrix, 0);
    camera.getProjectionMatrix(mProjMatrix, 0, mNearClipPlane, mFarClipPlane);
    if (mFrame.hasDisplayGeometryChanged()) {
      // The texture coordinates are only recomputed when the frame reports a change; otherwise the
      // previous eight values stay in mCameraTexCoords.
      mFrame.transformDisplayUvCoords(FloatBuffer.wrap(DISPLAY_UV), FloatBuffer.wrap(mCameraTexCoords));
    }

    // Disabled features are updated too: plane detection empties its lists then.
    for (ARFeatureBase feature : mFeatures.values()) {
      feature.update();
    }
  }

  @Override
  public void stopTracking(int trackingType) {
    setTrackingEnabled(trackingType, false);
  }

  @Override
  public void resumeTracking(int trackingType) {
    setTrackingEnabled(trackingType, true);
  }

  private void setTrackingEnabled(int trackingType, boolean enable) {
    for (FeatureType type : mFeatureConfig) {
      // Only an exact mask match counts, so a trackingType with two bits set changes nothing. Only
      // configured types are visited, so mFeatures.get never returns null here.
      if (type.getMask() == trackingType) {
        mFeatures.get(type).setEnable(enable);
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
    mSession.setDisplayGeometry(rotation, width, height);
  }

  @Override
  public float[] getAnchorPose(int anchorId) {
    float[] pose = new float[7];
    // The cast needs anchorId to name an anchor, such as the id that hitAttachAnchor returns.
    copyPoseToArray(((ARAnchor) getTrackable(anchorId)).getPose(), pose, 0);
    return pose;
  }

  @Override
  public float[] getRaycastPose() {
    float[] pose = new float[7];
    // This reads the kept hit, so it needs a raycast that returned true.
    copyPoseToArray(mHitResult.getHitPose(), pose, 0);
    return pose;
  }

  /**
   * The ref of the plane hit, or -1 while plane detection has not reported it.
   */
  @Override
  public int getRaycastTrackableId() {
    Integer ref = getTrackableRef(mHitResult.getTrackable());
    // A plane that plane detection has not registered has no ref yet, and the call then returns
    // -1.
    return ref == null ? -1 : ref;
  }

  @Override
  public int getRaycastTrackableType() {
    // This is always the plane bit, because raycast keeps only plane hits.
    return FeatureType.PlaneDetection.getMask();
  }

  @Override
  public int hitAttachAnchor(int renderID) {
    ARAnchor anchor = mHitResult.createAnchor();
    // The new anchor is registered with the base class, and the returned id is the one that
    // getAnchorPose and getTrackable take.
    return addTrackableRef(anchor);
  }

  /**
   * Keeps the nearest hit of the screen point on a tracked plane; only planes (the PlaneDetection
   * bit) are hit.
   */
  @Override
  public boolean raycast(float x, float y, int trackableType) {
    // The old hit is cleared first, so after a miss or a mask without the plane bit no stale hit
    // is left, and tryHitAttachAnchor then returns -1.
    mHitResult = null;
    if ((trackableType & FeatureType.PlaneDetection.getMask()) == 0) {
      return false;
    }
    for (ARHitResult hit : mFrame.hitTest(x, y)) {
      ARTrackable trackable = hit.getTrackable();
      // Only planes being tracked count, and the closest of them wins: with tracked planes hit at
      // 1.2 m and 0.7 m, the 0.7 m hit is kept.
      if (trackable instanceof ARPlane && trackable.getTrackingState() == ARTrackable.TrackingState.TRACKING
          && (mHitResult == null || hit.getDistance() < mHitResult.getDistance())) {
        mHitResult = hit;
      }
    }
    return mHitResult != null;
  }

  @Override
  public int tryHitAttachAnchor(int renderID) {
    // This only attaches when the last raycast hit something, and returns -1 otherwise.
    if (mHitResult == null) {
      return -1;
    }
    return hitAttachAnchor(renderID);
  }
}
