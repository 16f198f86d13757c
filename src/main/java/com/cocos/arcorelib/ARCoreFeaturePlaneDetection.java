/*
 * Turns ARCore plane tracking into added, updated and removed lists of trackable refs for the
 * engine, filtered by the configured plane detection mode. configure maps that mode onto ARCore's
 * plane finding mode. update keeps only tracked planes of a wanted type that the camera is in
 * front of, orders them by distance and sorts each one into a list. The get...Info methods pack a
 * list into 12 floats per plane and then empty it. hasRemovedPlanes lives across updates, so a
 * subsumed plane is reported removed only once.
 */
package com.cocos.arcorelib;

import com.cocos.arbase.ARFeaturePlaneDetection;
import com.cocos.arbase.ARFeaturePlaneDetectionGeneric;
import com.google.ar.core.Config;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

public class ARCoreFeaturePlaneDetection extends ARFeaturePlaneDetectionGeneric<CocosARCoreLib> {
    private final List<Integer> mAddedPlanes = new ArrayList<>();
    private final List<Integer> mRemovedPlanes = new ArrayList<>();
    private final List<Integer> mUpdatedPlanes = new ArrayList<>();

    /**
     * Refs already reported removed. The list is never cleared, so a subsumed plane that keeps
     * showing up in later frames is not reported again.
     */
    private final List<Integer> hasRemovedPlanes = new ArrayList<>();

    public ARCoreFeaturePlaneDetection(CocosARCoreLib arcLibInstance) {
        super(arcLibInstance);
    }

    public void configure(Config config) {
        // Stays DISABLED when the mode has neither a horizontal nor a vertical flag; either
        // horizontal flag on its own enables horizontal finding.
        Config.PlaneFindingMode planeFindingMode = Config.PlaneFindingMode.DISABLED;

        EnumSet<ARFeaturePlaneDetection.PlaneDetectionMode> mode = this.getPlaneDetectionMode();
        boolean hasHorizontal = mode.contains(ARFeaturePlaneDetection.PlaneDetectionMode.HORIZONTAL_UPWARD) || mode.contains(ARFeaturePlaneDetection.PlaneDetectionMode.HORIZONTAL_DOWNWARD);
        boolean hasVertical = mode.contains(ARFeaturePlaneDetection.PlaneDetectionMode.VERTICAL);
        if (hasHorizontal && hasVertical) {
            planeFindingMode = Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL;
        } else if (hasHorizontal) {
            planeFindingMode = Config.PlaneFindingMode.HORIZONTAL;
        } else if (hasVertical) {
            planeFindingMode = Config.PlaneFindingMode.VERTICAL;
        }

        config.setPlaneFindingMode(planeFindingMode);
    }

    @Override
    public void update() {
        // Unlike the enabled path, the lists are emptied here, so disabled detection reports
        // nothing.
        if (!mEnable) {
            mAddedPlanes.clear();
            mUpdatedPlanes.clear();
            mRemovedPlanes.clear();
            return;
        }

        Collection<Plane> updatedPlanes = mLib.getFrame().getUpdatedTrackables(Plane.class);
        List<SortablePlane> sortablePlaneList = new ArrayList<>();

        Pose cameraPose = mLib.getCameraOrientedPose();
        for (Plane plane : updatedPlanes) {
            // Planes not in TRACKING state, or of an unwanted type, are dropped before any ref is
            // made for them.
            if (plane.getTrackingState() == TrackingState.TRACKING && checkPlaneType(plane.getType())) {
                float distance = calculateDistanceToPlane(plane.getCenterPose(), cameraPose);
                if (distance < 0) {     // Camera is behind the plane.
                    continue;
                }
                sortablePlaneList.add(new SortablePlane(distance, plane));
            }
        }

        // Sorts by descending distance, so the farthest plane is handled first.
        sortablePlaneList.sort((a, b) -> Float.compare(b.distance, a.distance));

        mAddedPlanes.clear();
        mUpdatedPlanes.clear();
        mRemovedPlanes.clear();

        for (SortablePlane sortablePlane : sortablePlaneList) {
            Plane plane = sortablePlane.plane;
            Integer ref = mLib.getTrackableRef(plane);
            Plane subsumedBy = plane.getSubsumedBy();

            // A plane seen for the first time always gets a ref, but it is reported added only if
            // it has not already been merged into another plane.
            if (ref == null) {
                ref = mLib.addTrackableRef(plane);
                if (subsumedBy == null && !mAddedPlanes.contains(ref)) {
                    mAddedPlanes.add(ref);
                }
            } else if (subsumedBy != null) {
                if(!mRemovedPlanes.contains(ref) && !hasRemovedPlanes.contains(ref)) {
                    mRemovedPlanes.add(ref);
                    hasRemovedPlanes.add(ref);
                }
            } else {
                if (!mUpdatedPlanes.contains(ref)) {
                    mUpdatedPlanes.add(ref);
                }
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
    public float[] getPolygonOf(int planeIndex) {
        if (!mEnable) {
            return new float[0];
        }

        Plane plane = (Plane) mLib.getTrackable(planeIndex);
        return plane.getPolygon().array();
    }

    /**
     * ALL accepts every type; otherwise the plane's type must match a flag in the mode set. For
     * example, a VERTICAL plane is rejected when only HORIZONTAL_UPWARD is set.
     */
    protected boolean checkPlaneType(Plane.Type planeType) {
        if (this.mPlaneDetectionMode == ARFeaturePlaneDetection.PlaneDetectionMode.ALL) {
            return true;
        } else if (planeType == Plane.Type.HORIZONTAL_UPWARD_FACING && this.mPlaneDetectionMode.contains(ARFeaturePlaneDetection.PlaneDetectionMode.HORIZONTAL_UPWARD)) {
            return true;
        } else if (planeType == Plane.Type.HORIZONTAL_DOWNWARD_FACING && this.mPlaneDetectionMode.contains(ARFeaturePlaneDetection.PlaneDetectionMode.HORIZONTAL_DOWNWARD)) {
            return true;
        } else if (planeType == Plane.Type.VERTICAL && this.mPlaneDetectionMode.contains(ARFeaturePlaneDetection.PlaneDetectionMode.VERTICAL)) {
            return true;
        }
        return false;
    }

    private float[] getPlanesInfoFromList(List<Integer> planes) {
        float[] planesInfoArray = new float[planes.size() * 12];

        int index = 0;
        for (Integer ref : planes) {
            Plane plane = (Plane) mLib.getTrackable(ref);
            copyPlaneToArray(plane, ref, planesInfoArray, index);
            index += 12;
        }
        planes.clear();
        return planesInfoArray;
    }

    /**
     * Signed distance from the camera to the plane along the plane's normal, which is its local Y
     * axis. Example: a plane centered at the origin with normal (0,1,0) and a camera at (0,1.5,0)
     * give 1.5. A camera at (0,-0.5,0) gives -0.5, which update treats as behind the plane.
     */
    public static float calculateDistanceToPlane(Pose planePose, Pose cameraPose) {
        float[] normal = new float[3];
        float cameraX = cameraPose.tx();
        float cameraY = cameraPose.ty();
        float cameraZ = cameraPose.tz();
        // Get transformed Y axis of plane's coordinate system.
        planePose.getTransformedAxis(1, 1.0f, normal, 0);
        // Compute dot product of plane's normal with vector from plane center to camera.
        return (cameraX - planePose.tx()) * normal[0]
                + (cameraY - planePose.ty()) * normal[1]
                + (cameraZ - planePose.tz()) * normal[2];
    }

    /**
     * Layout is ref, type flag, state ordinal, extent X, extent Z, then the center pose from slot
     * 5 on.
     */
    private static void copyPlaneToArray(Plane plane, int ref, float[] array, int startIndex) {
        int index = startIndex;
        array[index++] = ref;
        // The type is sent as a bit flag: ordinal 0 becomes 1, ordinal 1 becomes 2 and ordinal 2
        // becomes 4.
        array[index++] = 1 << plane.getType().ordinal();
        array[index++] = plane.getTrackingState().ordinal();
        array[index++] = plane.getExtentX();
        array[index++] = plane.getExtentZ();
        CocosARCoreLib.copyPoseToArray(plane.getCenterPose(), array, index);
    }

    /**
     * Pairs a plane with its distance so the list can be sorted without recomputing it.
     */
    private static class SortablePlane {
        final float distance;
        final Plane plane;

        SortablePlane(float distance, Plane plane) {
            this.distance = distance;
            this.plane = plane;
        }
    }
}
