// Stand-in for AREngine's face (com.huawei.hiar, a device service not served here): a test places
// it with its pose and blend shapes.
package com.huawei.hiar;

public class ARFace extends ARTrackable {
    private final ARFaceBlendShapes mBlendShapes;

    public ARFace(ARPose pose, String[] blendShapeTypes, float[] blendShapeValues) {
        super(pose);
        mBlendShapes = new ARFaceBlendShapes(blendShapeTypes, blendShapeValues);
    }

    public ARPose getPose() {
        return mPose;
    }

    public ARFaceBlendShapes getFaceBlendShapes() {
        return mBlendShapes;
    }
}
