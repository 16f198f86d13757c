// Stand-in for ARCore's Trackable (com.google.ar.core, not served by any registry). The device is
// played by a test: moveTo and setTrackingState change a trackable and list it in the next
// Session.update()'s Frame.
package com.google.ar.core;

public abstract class Trackable {
    private final Session mSession;
    private Pose mCenterPose;
    private TrackingState mTrackingState = TrackingState.TRACKING;

    Trackable(Session session, Pose centerPose) {
        mSession = session;
        moveTo(centerPose);
    }

    public TrackingState getTrackingState() {
        return mTrackingState;
    }

    public Pose getCenterPose() {
        return mCenterPose;
    }

    public void moveTo(Pose centerPose) {
        mCenterPose = centerPose;
        changed();
    }

    public void setTrackingState(TrackingState trackingState) {
        mTrackingState = trackingState;
        changed();
    }

    void changed() {
        mSession.mUpdated.add(this);
    }
}
