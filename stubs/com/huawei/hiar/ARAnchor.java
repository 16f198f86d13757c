// Stand-in for AREngine's anchor (com.huawei.hiar, a device service not served here): a pose fixed
// where it was made.
package com.huawei.hiar;

public class ARAnchor {
    private final ARPose mPose;

    ARAnchor(ARPose pose) {
        mPose = pose;
    }

    public ARPose getPose() {
        return mPose;
    }
}
