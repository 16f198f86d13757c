/*
 * Converts the AR engine's planes into packed float arrays for the shared plane-detection base.
 * configure maps the requested detection modes onto the engine's plane finding mode. Each update
 * scans every plane in the session and keeps the tracked planes of an accepted type that the
 * camera sees from their front side. It orders those planes farthest first and sorts their refs
 * into added, updated and removed lists. Each info getter packs one list as 12 floats per plane
 * and then empties it.
 */
package com.cocos.arenginelib;

import com.cocos.arbase.ARFeaturePlaneDetection;
import com.cocos.arbase.ARFeaturePlaneDetectionGeneric;
import com.huawei.hiar.ARConfigBase;
import com.huawei.hiar.ARPlane;
import com.huawei.hiar.ARPose;
import com.huawei.hiar.ARTrackable;
import com.huawei.hiar.ARWorldTrackingConfig;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

public class AREngineFeaturePlaneDetection extends ARFeaturePlaneDetectionGeneric<CocosAREngineLib> {
  private final List<Integer> mAddedPlanes = new ArrayList<>();
  private final List<Integer> mRemovedPlanes = new ArrayList<>();
  private final List<Integer> mUpdatedPlanes = new ArrayList<>();
  /**
   * Refs that have already been reported as removed. This list is never cleared, so a subsumed
   * plane is reported as removed at most once.
   */
  private final List<Integer> hasRemovedPlanes = new ArrayList<>();

  public AREngineFeaturePlaneDetection(CocosAREngineLib lib) {
    super(lib);
  }

  public void configure(ARWorldTrackingConfig config) {
    ARConfigBase.PlaneFindingMode planeFindingMode = ARConfigBase.PlaneFindingMode.DISABLED;

    EnumSet<ARFeaturePlaneDetection.PlaneDetectionMode> mode = getPlaneDetectionMode();
    boolean isHorizontal =
        mode.contains(ARFeaturePlaneDetection.PlaneDetectionMode.HORIZONTAL_UPWARD)
            || mode.contains(ARFeaturePlaneDetection.PlaneDetectionMode.HORIZONTAL_DOWNWARD);
    boolean isVertical = mode.contains(ARFeaturePlaneDetection.PlaneDetectionMode.VERTICAL);
    // If no horizontal or vertical mode is requested, the finding mode stays DISABLED.
    if (isHorizontal && isVertical) {
      planeFindingMode = ARConfigBase.PlaneFindingMode.ENABLE;
    } else if (isHorizontal) {
      planeFindingMode = ARConfigBase.PlaneFindingMode.HORIZONTAL_ONLY;
    } else if (isVertical) {
      planeFindingMode = ARConfigBase.PlaneFindingMode.VERTICAL_ONLY;
    }

    config.setPlaneFindingMode(planeFindingMode);
  }

  @Override
  public void update() {
    // While the feature is disabled, the lists are emptied so that the getters return empty arrays
    // instead of stale planes.
    if (!mEnable) {
      mAddedPlanes.clear();
      mUpdatedPlanes.clear();
      mRemovedPlanes.clear();
      return;
    }

    Collection<ARPlane> planesIterator =
        mLib.getSession().getAllTrackables(ARPlane.class);
    List<SortablePlane> sortedPlanes = new ArrayList<>();
    // Sort planes from farthest to nearest.
    ARPose cameraPose = mLib.getCameraOrientedPose();
    for (ARPlane plane : planesIterator) {
      if (plane.getTrackingState() != ARTrackable.TrackingState.TRACKING
          || !checkPlaneType(plane.getType())) {
        continue;
      }

      // Signed distance from the camera to the plane along the plane normal.
      float distance = calculateDistanceToPlane(plane.getCenterPose(), cameraPose);

      // A negative distance means the camera is on the far side of the plane's normal. A camera
      // lying exactly on the plane (distance 0) is kept.
      if (distance < 0) { // Plane is back-facing.
        continue;
      }
      sortedPlanes.add(new SortablePlane(distance, plane));
    }

    // Comparing b to a sorts in descending order, so the farthest plane comes first and refs enter
    // each list in that order.
    sortedPlanes.sort((a, b) -> Float.compare(b.distance, a.distance));

    mAddedPlanes.clear();
    mUpdatedPlanes.clear();
    mRemovedPlanes.clear();

    for (SortablePlane sortablePlane : sortedPlanes) {
      ARPlane plane = sortablePlane.plane;
      Integer trackableRef = mLib.getTrackableRef(plane);
      ARPlane subsumedBy = plane.getSubsumedBy();

      // A plane seen for the first time is reported as added even if it is already subsumed.
      // Subsumption is checked only for planes that already have a ref.
      if (trackableRef == null) {
        // Add new plane
        trackableRef = mLib.addTrackableRef(plane);
        mAddedPlanes.add(trackableRef);
      } else if (subsumedBy != null) {
        // Remove plane
        if (!mRemovedPlanes.contains(trackableRef) && !hasRemovedPlanes.contains(trackableRef)) {
          mRemovedPlanes.add(trackableRef);
          hasRemovedPlanes.add(trackableRef);
        }
      } else {
        // Update plane
        mUpdatedPlanes.add(trackableRef);
      }
    }
  }

  @Override
  public float[] getAddedPlanesInfo() {
    return getPlanesInfoFromList(mAddedPlanes);
  }

  @Override
  public float[] getUpdatedPlanesInfo() {
    return getPlanesInfoFromList(mUpdatedPlanes);
  }

  @Override
  public float[] getRemovedPlanesInfo() {
    return getPlanesInfoFromList(mRemovedPlanes);
  }

  @Override
  public float[] getPolygonOf(int plane) {
    if (!mEnable) return new float[0];

    final ARPlane tmpPlane = (ARPlane) mLib.getTrackable(plane);
    final FloatBuffer fb = tmpPlane.getPlanePolygon();
    return fb.array();
  }

  private boolean checkPlaneType(ARPlane.PlaneType type) {
    if (type == ARPlane.PlaneType.UNKNOWN_FACING) {
      return false;
    }

    // ALL accepts every type except UNKNOWN_FACING, which is rejected above.
    if (mPlaneDetectionMode == ARFeaturePlaneDetection.PlaneDetectionMode.ALL) {
      return true;
    }

    if (type == ARPlane.PlaneType.HORIZONTAL_UPWARD_FACING
        && mPlaneDetectionMode.contains(ARFeaturePlaneDetection.PlaneDetectionMode.HORIZONTAL_UPWARD)) {
      return true;
    } else if (type == ARPlane.PlaneType.HORIZONTAL_DOWNWARD_FACING
        && mPlaneDetectionMode.contains(ARFeaturePlaneDetection.PlaneDetectionMode.HORIZONTAL_DOWNWARD)) {
      return true;
    } else if (type == ARPlane.PlaneType.VERTICAL_FACING
        && mPlaneDetectionMode.contains(ARFeaturePlaneDetection.PlaneDetectionMode.VERTICAL)) {
      return true;
    }

    return false;
  }

  private float[] getPlanesInfoFromList(List<Integer> planes) {
    float[] arr = new float[planes.size() * 12];
    int idx = 0;
    for (int planeRef : planes) {
      ARPlane plane = (ARPlane) mLib.getTrackable(planeRef);
      copyPlaneToArray(plane, planeRef, arr, idx);
      idx += 12;
    }
    planes.clear();
    return arr;
  }

  /**
   * Takes the dot product of the offset from the plane centre to the camera with the plane pose's
   * y axis (axis 1, at length 1.0). For a plane at the origin with axis (0, 1, 0), a camera at (0,
   * 1.5, 0) gives 1.5 and a camera at (0, -0.5, 0) gives -0.5.
   */
  public static float calculateDistanceToPlane(ARPose planePose, ARPose cameraPose) {
    float[] normal = new float[3];
    float cameraX = cameraPose.tx();
    float cameraY = cameraPose.ty();
    float cameraZ = cameraPose.tz();
    planePose.getTransformedAxis(1, 1.0f, normal, 0);
    return (cameraX - planePose.tx()) * normal[0]
        + (cameraY - planePose.ty()) * normal[1]
        + (cameraZ - planePose.tz()) * normal[2];
  }

  private static void copyPlaneToArray(ARPlane plane, int ref, float[] dst, int startIdx) {
    // Begin writing plane details at startIdx.
    int idx = startIdx;

    // Plane identifier
    dst[idx++] = ref;

    // Plane type
    dst[idx++] = (1 << plane.getType().ordinal());

    // Plane tracking state
    dst[idx++] = plane.getTrackingState().ordinal() - 1;

    // Plane extent @x
    dst[idx++] = plane.getExtentX();
    // Plane extent @z
    dst[idx++] = plane.getExtentZ();
    // Plane pose
    ARPose planePose = plane.getCenterPose();
    // Offsets 0 to 4 hold the five fields above, and the pose fills the remaining seven of the 12
    // slots.
    CocosAREngineLib.copyPoseToArray(planePose, dst, idx);
  }

  /**
   * Pairs a plane with its distance from the camera so that the planes can be ordered by distance.
   */
  private static class SortablePlane {
    final float distance;
    final ARPlane plane;

    SortablePlane(float distance, ARPlane plane) {
      this.distance = distance;
      this.plane = plane;
    }
  }
}
