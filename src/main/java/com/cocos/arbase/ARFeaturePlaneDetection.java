package com.cocos.arbase;

import java.util.EnumSet;

/**
 * Plane detection as the engine reads it: 12 floats per plane (ref, type bit, tracking state,
 * extent x, extent z, seven pose floats).
 */
public interface ARFeaturePlaneDetection {

    enum PlaneDetectionMode {
        HORIZONTAL_UPWARD,
        HORIZONTAL_DOWNWARD,
        VERTICAL;

        public static final EnumSet<PlaneDetectionMode> ALL = EnumSet.allOf(PlaneDetectionMode.class);
    }

    float[] getAddedPlanesInfo();

    float[] getUpdatedPlanesInfo();

    float[] getRemovedPlanesInfo();

    float[] getPolygonOf(int planeIndex);
}
