// Stand-in for ARCore's TrackingState (com.google.ar.core, not served by any registry); the
// project reads the ordinals.
package com.google.ar.core;

public enum TrackingState {
    TRACKING,
    PAUSED,
    STOPPED
}
