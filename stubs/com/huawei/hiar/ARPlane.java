// Stand-in for AREngine's plane (com.huawei.hiar, a device service not served here): a test places
// it with its type, centre pose, extents and polygon.
package com.huawei.hiar;

import java.nio.FloatBuffer;

public class ARPlane extends ARTrackable {
    public enum PlaneType { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL_FACING, UNKNOWN_FACING }

    private final PlaneType mType;
    private final float mExtentX;
    private final float mExtentZ;
    private final float[] mPolygon;
    ARPlane mSubsumedBy;

    /**
     * polygon: x, z pairs in the plane's local frame.
     */
    public ARPlane(PlaneType type, ARPose centerPose, float extentX, float extentZ, float[] polygon) {
        super(centerPose);
        mType = type;
        mExtentX = extentX;
        mExtentZ = extentZ;
        mPolygon = polygon;
    }

    public PlaneType getType() {
        return mType;
    }

    public ARPose getCenterPose() {
        return mPose;
    }

    public float getExtentX() {
        return mExtentX;
    }

    public float getExtentZ() {
        return mExtentZ;
    }

    public FloatBuffer getPlanePolygon() {
        return FloatBuffer.wrap(mPolygon);
    }

    public ARPlane getSubsumedBy() {
        return mSubsumedBy;
    }
}
