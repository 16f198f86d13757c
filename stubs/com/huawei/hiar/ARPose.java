// Stand-in for AREngine's pose (com.huawei.hiar, a device service not served here): a translation
// and a unit quaternion x, y, z, w, with the rotation math done for real.
package com.huawei.hiar;

public class ARPose {
    private final float[] mT;
    private final float[] mQ;

    public ARPose(float[] translation, float[] rotation) {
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
     * The pose's local axis (0 x, 1 y, 2 z) scaled by scale, in world space, written at dst[offset].
     */
    public void getTransformedAxis(int axis, float scale, float[] dst, int offset) {
        float[] v = new float[3];
        v[axis] = scale;
        System.arraycopy(rotate(v), 0, dst, offset, 3);
    }

    public float[] transformPoint(float[] point) {
        float[] p = rotate(point);
        return new float[] {p[0] + mT[0], p[1] + mT[1], p[2] + mT[2]};
    }

    /**
     * v turned by the rotation: v + 2w(q x v) + 2q x (q x v).
     */
    float[] rotate(float[] v) {
        float x = mQ[0], y = mQ[1], z = mQ[2], w = mQ[3];
        float ux = y * v[2] - z * v[1], uy = z * v[0] - x * v[2], uz = x * v[1] - y * v[0];
        return new float[] {
            v[0] + 2 * (w * ux + y * uz - z * uy),
            v[1] + 2 * (w * uy + z * ux - x * uz),
            v[2] + 2 * (w * uz + x * uy - y * ux)};
    }

    ARPose inverse() {
        ARPose r = new ARPose(new float[3], new float[] {-mQ[0], -mQ[1], -mQ[2], mQ[3]});
        float[] t = r.rotate(mT);
        return new ARPose(new float[] {-t[0], -t[1], -t[2]}, r.mQ);
    }

    /**
     * The pose as a column-major 4x4 matrix at dst[offset].
     */
    void toMatrix(float[] dst, int offset) {
        for (int i = 0; i < 3; i++) {
            getTransformedAxis(i, 1, dst, offset + 4 * i);
            dst[offset + 4 * i + 3] = 0;
            dst[offset + 12 + i] = mT[i];
        }
        dst[offset + 15] = 1;
    }
}
