// Stand-in for AREngine's frame (com.huawei.hiar, a device service not served here): what one
// ARSession.update() saw, and the hit test against the session's planes.
package com.huawei.hiar;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ARFrame {
    private final ARSession mSession;
    private final ARCamera mCamera;
    private final List<ARTrackable> mUpdated;
    private final boolean mDisplayGeometryChanged;

    ARFrame(ARSession session, ARCamera camera, List<ARTrackable> updated, boolean displayGeometryChanged) {
        mSession = session;
        mCamera = camera;
        mUpdated = updated;
        mDisplayGeometryChanged = displayGeometryChanged;
    }

    public ARCamera getCamera() {
        return mCamera;
    }

    public <T extends ARTrackable> Collection<T> getUpdatedTrackables(Class<T> type) {
        return ARSession.select(mUpdated, type);
    }

    public boolean hasDisplayGeometryChanged() {
        return mDisplayGeometryChanged;
    }

    /**
     * The camera image lies along the display at rotation 1; each quarter turn of the display back
     * from there turns the u, v pairs a quarter turn about the image's centre.
     */
    public void transformDisplayUvCoords(FloatBuffer uvIn, FloatBuffer uvOut) {
        for (int i = 0; i + 1 < uvIn.limit(); i += 2) {
            float u = uvIn.get(i), v = uvIn.get(i + 1);
            for (int turn = (1 - mSession.mRotation) & 3; turn > 0; turn--) {
                float t = u;
                u = v;
                v = 1 - t;
            }
            uvOut.put(i, u);
            uvOut.put(i + 1, v);
        }
    }

    /**
     * The ray through the screen point (pixels of the display geometry), from the camera along its
     * projection, met with each plane from the side its normal faces, inside its extents.
     */
    public List<ARHitResult> hitTest(float x, float y) {
        ARPose camera = mCamera.getDisplayOrientedPose();
        float tan = (float) Math.tan(Math.toRadians(ARCamera.FOV_Y / 2));
        float aspect = mSession.mWidth / (float) mSession.mHeight;
        float[] dir = camera.rotate(new float[] {
            (2 * x / mSession.mWidth - 1) * tan * aspect, (1 - 2 * y / mSession.mHeight) * tan, -1});
        float[] o = {camera.tx(), camera.ty(), camera.tz()};
        List<ARHitResult> hits = new ArrayList<>();
        for (ARPlane plane : mSession.getAllTrackables(ARPlane.class)) {
            ARPose p = plane.getCenterPose();
            float[] n = new float[3];
            p.getTransformedAxis(1, 1, n, 0);
            float facing = dir[0] * n[0] + dir[1] * n[1] + dir[2] * n[2];
            float t = ((p.tx() - o[0]) * n[0] + (p.ty() - o[1]) * n[1] + (p.tz() - o[2]) * n[2]) / facing;
            if (facing >= 0 || t <= 0) {
                continue;
            }
            float[] hit = {o[0] + t * dir[0], o[1] + t * dir[1], o[2] + t * dir[2]};
            float[] local = p.inverse().transformPoint(hit);
            if (Math.abs(local[0]) <= plane.getExtentX() / 2 && Math.abs(local[2]) <= plane.getExtentZ() / 2) {
                float length = (float) Math.sqrt(dir[0] * dir[0] + dir[1] * dir[1] + dir[2] * dir[2]);
                hits.add(new ARHitResult(new ARPose(hit, new float[] {p.qx(), p.qy(), p.qz(), p.qw()}), plane, t * length));
            }
        }
        return hits;
    }
}
