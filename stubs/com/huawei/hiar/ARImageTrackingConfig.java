// Stand-in for AREngine's image tracking configuration (com.huawei.hiar, a device service not
// served here): the rear camera, images only.
package com.huawei.hiar;

public class ARImageTrackingConfig extends ARConfigBase {
    public ARImageTrackingConfig(ARSession session) {
    }

    public void setAugmentedImageDatabase(ARAugmentedImageDatabase database) {
        mImageDatabase = database;
    }
}
