// Stand-in for ARCore's AugmentedImageDatabase (com.google.ar.core, not served by any registry):
// it keeps each image's name and physical size (0 where no width was given); no image is analysed.
package com.google.ar.core;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class AugmentedImageDatabase {
    final List<String> mNames = new ArrayList<>();
    final List<float[]> mSizes = new ArrayList<>();

    public AugmentedImageDatabase(Session session) {
    }

    public int addImage(String name, Bitmap bitmap) {
        return addImage(name, bitmap, 0);
    }

    public int addImage(String name, Bitmap bitmap, float widthInMeters) {
        mNames.add(name);
        mSizes.add(new float[] {widthInMeters, widthInMeters * bitmap.getHeight() / bitmap.getWidth()});
        return mNames.size() - 1;
    }
}
