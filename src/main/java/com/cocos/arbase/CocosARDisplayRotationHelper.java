/*
 * Viewport sizes and display changes only set a dirty flag; updateDisplayGeometry, called by the
 * backend, sends the current rotation with the last stored size and clears the flag.
 * registerDisplayListener and unregisterDisplayListener bracket the backend's session.
 */
package com.cocos.arbase;

import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.view.Display;

/**
 * Watches the display, and tells a backend its rotation and viewport once after each change.
 */
public class CocosARDisplayRotationHelper implements DisplayManager.DisplayListener {
    private final Activity mActivity;
    private final DisplayManager mDisplayManager;
    /**
     * Set by updateViewportChanged and onDisplayChanged, cleared only by updateDisplayGeometry, so
     * several changes between two calls reach the backend as one setDisplayGeometry call.
     */
    private boolean mViewportChanged;
    private int mViewportWidth;
    private int mViewportHeight;

    public CocosARDisplayRotationHelper(Activity activity) {
        mActivity = activity;
        mDisplayManager = (DisplayManager) activity.getSystemService(Activity.DISPLAY_SERVICE);
    }

    public void registerDisplayListener() {
        // With a null handler, the callbacks run on the looper of the thread that registers.
        mDisplayManager.registerDisplayListener(this, null);
    }

    public void unregisterDisplayListener() {
        mDisplayManager.unregisterDisplayListener(this);
    }

    public void updateViewportChanged(int width, int height) {
        mViewportWidth = width;
        mViewportHeight = height;
        mViewportChanged = true;
    }

    public void updateDisplayGeometry(CocosARLibBase lib) {
        if (mViewportChanged) {
            // The rotation is read when the change is applied, not when it was flagged, so the
            // backend always gets the latest rotation.
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            lib.setDisplayGeometry(display.getRotation(), mViewportWidth, mViewportHeight);
            mViewportChanged = false;
        }
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }

    @Override
    public void onDisplayChanged(int displayId) {
        // Only the flag is set: the stored width and height are sent again with the new rotation.
        mViewportChanged = true;
    }
}
