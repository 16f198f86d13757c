// Stand-in for ARCore's AugmentedImage (com.google.ar.core, not served by any registry): an image
// of the session's database that a test shows with Session.placeImage; its extents are the
// database's width and that width's height. setTrackingMethod plays the device's tracking.
package com.google.ar.core;

public class AugmentedImage extends Trackable {

    public enum TrackingMethod {
        FULL_TRACKING,
        LAST_KNOWN_POSE,
        NOT_TRACKING
    }

    private final int mIndex;
    private final float[] mSize;
    private TrackingMethod mTrackingMethod = TrackingMethod.FULL_TRACKING;

    AugmentedImage(Session session, Pose centerPose, int index, float[] size) {
        super(session, centerPose);
        mIndex = index;
        mSize = size;
    }

    public int getIndex() {
        return mIndex;
    }

    public float getExtentX() {
        return mSize[0];
    }

    public float getExtentZ() {
        return mSize[1];
    }

    public TrackingMethod getTrackingMethod() {
        return mTrackingMethod;
    }

    public void setTrackingMethod(TrackingMethod trackingMethod) {
        mTrackingMethod = trackingMethod;
        changed();
    }
}
