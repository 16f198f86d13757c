package com.cocos.arcv;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.util.Arrays;

/**
 * The back camera of the sensor backend. Its preview goes into the engine's texture, and the grey
 * plane of its newest frame is kept for the image tracker.
 */
public class CocosARCVSession implements Camera.PreviewCallback {
    final String TAG = "CocosARCVSession";

    Camera mCamera;
    private SurfaceTexture mSurfaceTexture;
    private boolean mRunning = false;
    private boolean mImageTrackingPaused = false;
    private int mFrameWidth;
    private int mFrameHeight;
    /**
     * The Y plane of the newest NV21 frame, until the tracker takes it.
     */
    private byte[] mGrayFrame;

    /**
     * True once the camera has delivered a frame, until the camera is closed.
     */
    public volatile boolean cameraFrameRefreshed = false;

    public void start() {
        mRunning = true;
    }

    public void close() {
        mRunning = false;
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        cameraFrameRefreshed = false;
        mGrayFrame = null;
    }

    public void resume() {
        if (mCamera != null)
            mCamera.startPreview();
        mRunning = true;
    }

    public void pause() {
        if (mCamera != null)
            mCamera.stopPreview();
        mRunning = false;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public boolean isCameraStarted() {
        return mCamera != null;
    }

    /**
     * Opens the first back camera with a width x height NV21 preview into a SurfaceTexture on
     * textureId. On failure the camera stays closed, so the next call tries again.
     */
    public void startCamera(int textureId, int width, int height) {
        Log.d(TAG, "startCamera:" + textureId + " | " + width + "X" + height);
        try {
            mCamera = Camera.open();
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewSize(width, height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            mCamera.setParameters(parameters);
            mFrameWidth = width;
            mFrameHeight = height;
            mSurfaceTexture = new SurfaceTexture(textureId);
            mCamera.setPreviewTexture(mSurfaceTexture);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "startCamera failed:" + e.getMessage(), e);
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        synchronized (this) {
            mGrayFrame = Arrays.copyOf(data, mFrameWidth * mFrameHeight);
        }
        cameraFrameRefreshed = true;
    }

    /**
     * Latches the newest frame into the texture and writes its texture transform to matrix.
     */
    public void update(float[] matrix) {
        if (cameraFrameRefreshed) {
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(matrix);
        }
    }

    public void pauseImageTracking() {
        mImageTrackingPaused = true;
    }

    public void resumeImageTracking() {
        mImageTrackingPaused = false;
    }

    /**
     * The grey frame that arrived since the last call, or null when there is none or image
     * tracking is paused.
     */
    public synchronized byte[] takeGrayFrame() {
        byte[] frame = mImageTrackingPaused ? null : mGrayFrame;
        mGrayFrame = null;
        return frame;
    }

    public int getFrameWidth() {
        return mFrameWidth;
    }

    public int getFrameHeight() {
        return mFrameHeight;
    }
}
