// Stand-in for ARCore's Pose (com.google.ar.core, not served by any registry): a rigid transform,
// a translation then a unit rotation quaternion x, y, z, w, with real quaternion math.
package com.google.ar.core;

public class Pose {
    private final float[] mT;
    private final float[] mQ;

    public Pose(float[] translation, float[] rotation) {
        mT = translation.clone();
        mQ = rotation.clone();
    }

    public float tx() {
        return mT[0];
    }

    public float ty() {
        return mT[1];
    }

    public float tz() {
        return mT[2];
    }

    public float qx() {
        return mQ[0];
    }

    public float qy() {
        return mQ[1];
    }

    public float qz() {
        return mQ[2];
    }

    public float qw() {
        return mQ[3];
    }

    /**
     * v rotated by the quaternion: v + 2w(q x v) + 2q x (q x v).
     */
    public float[] rotateVector(float[] v) {
        float x = mQ[0], y = mQ[1], z = mQ[2], w = mQ[3];
        float cx = y * v[2] - z * v[1], cy = z * v[0] - x * v[2], cz = x * v[1] - y * v[0];
        return new float[] {
                v[0] + 2 * (w * cx + y * cz - z * cy),
                v[1] + 2 * (w * cy + z * cx - x * cz),
                v[2] + 2 * (w * cz + x * cy - y * cx)};
    }

    public float[] transformPoint(float[] point) {
        float[] p = rotateVector(point);
        for (int i = 0; i < 3; i++) {
            p[i] += mT[i];
        }
        return p;
    }

    public Pose inverse() {
        Pose rotation = new Pose(new float[3], new float[] {-mQ[0], -mQ[1], -mQ[2], mQ[3]});
        float[] t = rotation.rotateVector(mT);
        return new Pose(new float[] {-t[0], -t[1], -t[2]}, rotation.mQ);
    }

    /**
     * The local axis (0 x, 1 y, 2 z) scaled and rotated into world space.
     */
    public void getTransformedAxis(int axis, float scale, float[] dest, int offset) {
        float[] v = new float[3];
        v[axis] = scale;
        System.arraycopy(rotateVector(v), 0, dest, offset, 3);
    }

    /**
     * The column-major 4x4 matrix: the rotated axes, then the translation.
     */
    public void toMatrix(float[] dest, int offset) {
        for (int i = 0; i < 3; i++) {
            getTransformedAxis(i, 1, dest, offset + 4 * i);
            dest[offset + 4 * i + 3] = 0;
            dest[offset + 12 + i] = mT[i];
        }
        dest[offset + 15] = 1;
    }
}
