// Stand-in for ARCore's Config (com.google.ar.core, not served by any registry): it holds what
// the backend sets, for Session.configure and for a test to read.
package com.google.ar.core;

public class Config {

    public enum PlaneFindingMode {
        DISABLED,
        HORIZONTAL,
        VERTICAL,
        HORIZONTAL_AND_VERTICAL
    }

    private PlaneFindingMode mPlaneFindingMode = PlaneFindingMode.DISABLED;
    private AugmentedImageDatabase mAugmentedImageDatabase;

    public Config(Session session) {
    }

    public PlaneFindingMode getPlaneFindingMode() {
        return mPlaneFindingMode;
    }

    public void setPlaneFindingMode(PlaneFindingMode planeFindingMode) {
        mPlaneFindingMode = planeFindingMode;
    }

    public AugmentedImageDatabase getAugmentedImageDatabase() {
        return mAugmentedImageDatabase;
    }

    public void setAugmentedImageDatabase(AugmentedImageDatabase augmentedImageDatabase) {
        mAugmentedImageDatabase = augmentedImageDatabase;
    }
}
