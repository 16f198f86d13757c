// Stand-in for ARCore's Frame (com.google.ar.core, not served by any registry): what one
// Session.update() saw. The hit test intersects the ray through a screen point with the tracked
// planes; the camera image, 16:9 and upright for the display, is cropped to fill the viewport.
package com.google.ar.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class Frame {
    private final Camera mCamera;
    private final List<Trackable> mUpdated;
    private final List<Plane> mPlanes;
    private final boolean mDisplayGeometryChanged;
    private final int mWidth;
    private final int mHeight;

    Frame(Camera camera, List<Trackable> updated, List<Plane> planes, boolean displayGeometryChanged,
            int width, int height) {
        mCamera = camera;
        mUpdated = updated;
        mPlanes = planes;
        mDisplayGeometryChanged = displayGeometryChanged;
        mWidth = width;
        mHeight = height;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public <T extends Trackable> Collection<T> getUpdatedTrackables(Class<T> type) {
        List<T> trackables = new ArrayList<>();
        for (Trackable trackable : mUpdated) {
            if (type.isInstance(trackable)) {
                trackables.add(type.cast(trackable));
            }
        }
        return trackables;
    }

    public boolean hasDisplayGeometryChanged() {
        return mDisplayGeometryChanged;
    }

    /**
     * Only from normalized device coordinates to texture coordinates (origin top left).
     */
    public void transformCoordinates2d(Coordinates2d inputType, float[] input, Coordinates2d outputType,
            float[] output) {
        float view = (float) mWidth / mHeight, image = mWidth < mHeight ? 9f / 16 : 16f / 9;
        float scaleX = Math.min(1, view / image), scaleY = Math.min(1, image / view);
        for (int i = 0; i < input.length; i += 2) {
            output[i] = 0.5f + 0.5f * scaleX * input[i];
            output[i + 1] = 0.5f - 0.5f * scaleY * input[i + 1];
        }
    }

    /**
     * Hits on the front of tracked planes within their extents, nearest first.
     */
    public List<HitResult> hitTest(float x, float y) {
        Pose camera = mCamera.getDisplayOrientedPose();
        float[] dir = mCamera.rayDirection(2 * x / mWidth - 1, 1 - 2 * y / mHeight);
        float length = (float) Math.sqrt(dir[0] * dir[0] + dir[1] * dir[1] + dir[2] * dir[2]);
        List<HitResult> hits = new ArrayList<>();
        for (Plane plane : mPlanes) {
            Pose center = plane.getCenterPose();
            float[] n = new float[3];
            center.getTransformedAxis(1, 1, n, 0);
            float facing = dir[0] * n[0] + dir[1] * n[1] + dir[2] * n[2];
            float s = ((center.tx() - camera.tx()) * n[0] + (center.ty() - camera.ty()) * n[1]
                    + (center.tz() - camera.tz()) * n[2]) / facing;
            if (plane.getTrackingState() != TrackingState.TRACKING || plane.getSubsumedBy() != null
                    || facing >= 0 || s <= 0) {
                continue;
            }
            float[] p = {camera.tx() + s * dir[0], camera.ty() + s * dir[1], camera.tz() + s * dir[2]};
            if (plane.isInExtents(p)) {
                float[] q = {center.qx(), center.qy(), center.qz(), center.qw()};
                hits.add(new HitResult(plane, new Pose(p, q), s * length));
            }
        }
        hits.sort(Comparator.comparingDouble(HitResult::getDistance));
        return hits;
    }
}
