// Stand-in for part of the Xiaomi ad mediation SDK, which no registry serves: an ad service is not
// rebuilt here, only the members the game shell calls.
// A shown ad plays through to its reward, unless a test's own call made the next show fail or the
// user skip it and close it before the reward.
package com.xiaomi.ad.mediation.rewardvideoad;

import android.app.Activity;

import com.xiaomi.ad.mediation.MMAdError;

public class MMRewardVideoAd {
    private static MMAdError sNextShowError;
    private static boolean sSkipOnNextShow;
    private RewardVideoAdInteractionListener mListener;

    public static void answerNextShowWithError(MMAdError error) {
        sNextShowError = error;
    }

    public static void answerNextShowWithSkip() {
        sSkipOnNextShow = true;
    }

    public void setInteractionListener(RewardVideoAdInteractionListener listener) {
        mListener = listener;
    }

    public void showAd(Activity activity) {
        MMAdError error = sNextShowError;
        boolean skip = sSkipOnNextShow;
        sNextShowError = null;
        sSkipOnNextShow = false;
        if (error != null) {
            mListener.onAdError(this, error);
            return;
        }
        mListener.onAdShown(this);
        if (skip) {
            mListener.onAdVideoSkipped(this);
            mListener.onAdClosed(this);
            return;
        }
        mListener.onAdVideoComplete(this);
        mListener.onAdReward(this, new MMAdReward());
        mListener.onAdClosed(this);
    }

    public interface RewardVideoAdInteractionListener {
        void onAdVideoComplete(MMRewardVideoAd ad);

        void onAdVideoSkipped(MMRewardVideoAd ad);

        void onAdClosed(MMRewardVideoAd ad);

        void onAdClicked(MMRewardVideoAd ad);

        void onAdError(MMRewardVideoAd ad, MMAdError error);

        void onAdReward(MMRewardVideoAd ad, MMAdReward reward);

        void onAdShown(MMRewardVideoAd ad);
    }
}
