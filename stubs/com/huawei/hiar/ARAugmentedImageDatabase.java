// Stand-in for AREngine's augmented image database (com.huawei.hiar, a device service not served
// here): it keeps the names of the images added, which is what the session finds images by.
package com.huawei.hiar;

import android.graphics.Bitmap;

import java.util.HashSet;
import java.util.Set;

public class ARAugmentedImageDatabase {
    final Set<String> mNames = new HashSet<>();

    public ARAugmentedImageDatabase(ARSession session) {
    }

    public void addImage(String name, Bitmap bitmap) {
        mNames.add(name);
    }

    public void addImage(String name, Bitmap bitmap, float widthInMeters) {
        mNames.add(name);
    }
}
