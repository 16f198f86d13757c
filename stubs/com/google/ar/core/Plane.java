// Stand-in for ARCore's Plane (com.google.ar.core, not served by any registry): a rectangle of
// extentX by extentZ around its center pose, whose local y axis is its normal. A test places it
// with Session.addPlane and may subsume it into another (subsumeInto).
package com.google.ar.core;

import java.nio.FloatBuffer;

public class Plane extends Trackable {

    public enum Type {
        HORIZONTAL_UPWARD_FACING,
        HORIZONTAL_DOWNWARD_FACING,
        VERTICAL
    }

    private final Type mType;
    private final float mExtentX;
    private final float mExtentZ;
    private Plane mSubsumedBy;

    Plane(Session session, Type type, Pose centerPose, float extentX, float extentZ) {
        super(session, centerPose);
        mType = type;
        mExtentX = extentX;
        mExtentZ = extentZ;
    }

    public Type getType() {
        return mType;
    }

    public float getExtentX() {
        return mExtentX;
    }

    public float getExtentZ() {
        return mExtentZ;
    }

    public Plane getSubsumedBy() {
        return mSubsumedBy;
    }

    /**
     * The corners as x, z pairs in the plane's own space, backed by an array.
     */
    public FloatBuffer getPolygon() {
        float x = mExtentX / 2, z = mExtentZ / 2;
        return FloatBuffer.wrap(new float[] {-x, -z, -x, z, x, z, x, -z});
    }

    public void subsumeInto(Plane plane) {
        mSubsumedBy = plane;
        changed();
    }

    boolean isInExtents(float[] worldPoint) {
        float[] p = getCenterPose().inverse().transformPoint(worldPoint);
        return Math.abs(p[0]) <= mExtentX / 2 && Math.abs(p[2]) <= mExtentZ / 2;
    }
}
