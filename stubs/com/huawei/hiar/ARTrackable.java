// Stand-in for AREngine's trackable (com.huawei.hiar, a device service not served here): something
// the device sees, placed and changed by a test through ARSession.
package com.huawei.hiar;

public abstract class ARTrackable {
    public enum TrackingState { UNKNOWN_STATE, TRACKING, PAUSED, STOPPED }

    ARPose mPose;
    TrackingState mState = TrackingState.TRACKING;

    ARTrackable(ARPose pose) {
        mPose = pose;
    }

    public TrackingState getTrackingState() {
        return mState;
    }
}
