// Stand-in for AREngine's world tracking configuration (com.huawei.hiar, a device service not
// served here): the rear camera, planes and images.
package com.huawei.hiar;

public class ARWorldTrackingConfig extends ARConfigBase {
    private PlaneFindingMode mPlaneFindingMode = PlaneFindingMode.DISABLED;

    public ARWorldTrackingConfig(ARSession session) {
    }

    public void setAugmentedImageDatabase(ARAugmentedImageDatabase database) {
        mImageDatabase = database;
    }

    public void setPlaneFindingMode(PlaneFindingMode mode) {
        mPlaneFindingMode = mode;
    }

    /**
     * For a test: the mode the backend set.
     */
    public PlaneFindingMode getPlaneFindingMode() {
        return mPlaneFindingMode;
    }
}
