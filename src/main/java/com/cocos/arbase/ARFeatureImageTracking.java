package com.cocos.arbase;

/**
 * Image tracking as the engine reads it: 12 floats per image (ref, library index, tracking state,
 * extent x, extent z, seven pose floats).
 */
public interface ARFeatureImageTracking {

    class ImageData {
        private final String mPath;
        private final float mWidth;

        /**
         * width is the image's physical width in metres; 0 or less means unknown.
         */
        public ImageData(String path, float width) {
            mPath = path;
            mWidth = width;
        }

        public String getPath() {
            return mPath;
        }

        public float getWidth() {
            return mWidth;
        }
    }

    float[] getAddedImagesInfo();

    float[] getUpdatedImagesInfo();

    float[] getRemovedImagesInfo();
}
