// Stand-in for part of the Xiaomi ad mediation SDK, which no registry serves: an ad service is not
// rebuilt here, only the members the game shell calls.
package com.xiaomi.ad.mediation;

import android.app.Activity;

public class MMAdConfig {
    public boolean supportDeeplink;
    public int imageHeight;
    public int imageWidth;
    public int viewWidth;
    public int viewHeight;
    public int rewardCount;
    private Activity mRewardVideoActivity;

    public void setRewardVideoActivity(Activity activity) {
        mRewardVideoActivity = activity;
    }
}
