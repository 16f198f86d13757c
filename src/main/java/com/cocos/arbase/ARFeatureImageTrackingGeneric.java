package com.cocos.arbase;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The image library the engine fills, and what the backends' image trackers share.
 */
public abstract class ARFeatureImageTrackingGeneric<T extends CocosARLibBase> extends ARFeatureBase
        implements ARFeatureImageTracking {
    protected T mLib;
    protected List<ImageData> mImagesLib = new ArrayList<>();
    protected int mMaxTrackingNumber = 4;
    protected boolean mUseCloud = false;

    public ARFeatureImageTrackingGeneric(T lib) {
        mLib = lib;
    }

    public List<ImageData> getImagesLib() {
        return mImagesLib;
    }

    public void addImageToLib(String path, float width) {
        mImagesLib.add(new ImageData(path, width));
    }

    public void setMaxTrackingNumber(int maxTrackingNumber) {
        mMaxTrackingNumber = maxTrackingNumber;
    }

    public void setUseCloud(boolean useCloud) {
        mUseCloud = useCloud;
    }

    /**
     * The image in the file at path, or null when it can't be read.
     */
    public Bitmap loadAugmentedImageBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
