// Stand-in for part of the Xiaomi ad mediation SDK, which no registry serves: an ad service is not
// rebuilt here, only the members the game shell calls.
// A load answers with a filled ad, unless a test's own call made the next one answer no fill or
// a load error.
package com.xiaomi.ad.mediation.rewardvideoad;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

public class MMAdRewardVideo {
    private static boolean sNoFillOnNextLoad;
    private static MMAdError sNextLoadError;

    public static void answerNextLoadWithNoFill() {
        sNoFillOnNextLoad = true;
    }

    public static void answerNextLoadWithError(MMAdError error) {
        sNextLoadError = error;
    }

    public MMAdRewardVideo(Context context, String adUnitId) {
    }

    public void onCreate() {
    }

    public void load(MMAdConfig config, RewardVideoAdListener listener) {
        MMAdError error = sNextLoadError;
        boolean noFill = sNoFillOnNextLoad;
        sNextLoadError = null;
        sNoFillOnNextLoad = false;
        if (error != null) {
            listener.onRewardVideoAdLoadError(error);
        } else {
            listener.onRewardVideoAdLoaded(noFill ? null : new MMRewardVideoAd());
        }
    }

    public interface RewardVideoAdListener {
        void onRewardVideoAdLoaded(MMRewardVideoAd ad);

        void onRewardVideoAdLoadError(MMAdError error);
    }
}
