package com.cocos.arbase;

import java.util.EnumSet;

/**
 * The detection mode the backends' plane detectors share; all plane types by default.
 */
public abstract class ARFeaturePlaneDetectionGeneric<T extends CocosARLibBase> extends ARFeatureBase
        implements ARFeaturePlaneDetection {
    protected T mLib;
    protected EnumSet<PlaneDetectionMode> mPlaneDetectionMode = PlaneDetectionMode.ALL;

    public ARFeaturePlaneDetectionGeneric(T lib) {
        mLib = lib;
    }

    public EnumSet<PlaneDetectionMode> getPlaneDetectionMode() {
        return mPlaneDetectionMode;
    }

    public void setPlaneDetectionMode(EnumSet<PlaneDetectionMode> mode) {
        mPlaneDetectionMode = mode;
    }
}
