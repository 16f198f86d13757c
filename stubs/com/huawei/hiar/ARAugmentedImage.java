// Stand-in for AREngine's augmented image (com.huawei.hiar, a device service not served here): a
// test places it; the session finds it by its name in the database or by its cloud image id.
package com.huawei.hiar;

public class ARAugmentedImage extends ARTrackable {
    private final String mName;
    private final String mCloudImageId;
    private final float mExtentX;
    private final float mExtentZ;

    /**
     * cloudImageId: what cloud recognition reports for the image, or null.
     */
    public ARAugmentedImage(String name, String cloudImageId, ARPose centerPose, float extentX, float extentZ) {
        super(centerPose);
        mName = name;
        mCloudImageId = cloudImageId;
        mExtentX = extentX;
        mExtentZ = extentZ;
    }

    public String getName() {
        return mName;
    }

    public String getCloudImageId() {
        return mCloudImageId;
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
}
