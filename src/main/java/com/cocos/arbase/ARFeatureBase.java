package com.cocos.arbase;

/**
 * A feature of a backend, updated once a frame. A disabled feature reports nothing.
 */
public abstract class ARFeatureBase {
    protected boolean mEnable = true;

    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    public abstract void update();
}
