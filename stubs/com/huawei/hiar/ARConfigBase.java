// Stand-in for AREngine's session configuration (com.huawei.hiar, a device service not served
// here): what the session is asked to find.
package com.huawei.hiar;

public abstract class ARConfigBase {
    public enum PlaneFindingMode { DISABLED, ENABLE, HORIZONTAL_ONLY, VERTICAL_ONLY }

    long mEnableItem;
    ARAugmentedImageDatabase mImageDatabase;

    /**
     * item: bits of what to enable; 32 turns on cloud image recognition.
     */
    public void setEnableItem(long item) {
        mEnableItem = item;
    }
}
