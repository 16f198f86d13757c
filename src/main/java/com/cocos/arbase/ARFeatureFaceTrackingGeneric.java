package com.cocos.arbase;

/**
 * Face tracking as the engine reads it: faces as a ref and seven pose floats each, and the blend
 * shapes of one face as [index, value] pairs.
 */
public abstract class ARFeatureFaceTrackingGeneric<T extends CocosARLibBase> extends ARFeatureBase {
    protected T mLib;

    public ARFeatureFaceTrackingGeneric(T lib) {
        mLib = lib;
    }

    public abstract float[] getAddedFacesInfo();

    public abstract float[] getUpdatedFacesInfo();

    public abstract float[] getRemovedFacesInfo();

    public abstract float[] getBlendShapesOf(int faceID);
}
