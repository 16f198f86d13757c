/*
 * Connects a Xiaomi MiMo reward-video ad SDK to the Cocos JavaScript game. init stores the
 * activity and starts the SDK, and it must run before loadAd, because loading, showing and the
 * JavaScript callback all use that activity. switchAd sends "rewardVideoAd" requests to
 * showRewardVideoAd, which reuses a loaded ad or calls loadAd to load one and show it. Listener
 * events are sent back as integer codes through runJsCallBack. rewardVideoAd and adReward are
 * shared between the show path and the listener callbacks.
 */
package com.bytedance.ttgame.core;

import android.util.Log;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;

public class AdManager {
    AppActivity activity;
    public boolean isInited = false;

    /**
     * Codes sent to javaCb.videoCb: 0 when the reward is earned, 1 when the ad closes before the
     * reward, 2 on a playback error, 3 when loading fails or there is no fill.
     */
    int playFinish = 0;
    int playQuitClose = 1;
    int playFail = 2;
    int loadFail = 3;
    boolean adComplete = false;
    /**
     * Cleared for each newly loaded ad and set in onAdReward. onAdClosed reads it, so a close
     * after the reward sends no second callback.
     */
    boolean adReward = false;
    boolean adShow = false;


    /**
     * Holds the loaded ad from onRewardVideoAdLoaded until it closes or errors, when it is set
     * back to null.
     */
    private MMRewardVideoAd rewardVideoAd=null;
    private final String rewardVideoName="天天台球_激励视频";



    public void showFullScreenAd() {

    }

    /**
     * With an ad loaded and not yet closed, that ad is shown. Otherwise loadAd loads one and shows
     * it once it arrives; an ad is dropped once it closes or fails, so each request gets a fresh one.
     */
    public void showRewardVideoAd( String ad_type_name, String reward, int amount) {
        if (rewardVideoAd!=null){
            rewardVideoAd.showAd(activity);
        }else{
            loadAd();
        }
    }

    /**
     * Each check runs on its own, and an unknown type does nothing. For reward video, the fixed
     * reward text and amount 1 are passed on, but the request still uses the config built in
     * loadAd.
     */
    public void switchAd(String ad_type,String ad_type_name){
        if(ad_type.equals("rewardVideoAd")){
            this.showRewardVideoAd(ad_type_name,"视频奖励",1);
        }
        if(ad_type.equals("fullScreenAd")){
            this.showFullScreenAd();
        }
        if(ad_type.equals("interstitialAd")){
            this.showInterstitialAd();
        }
    }

    public void showInterstitialAd() {

    }
    public void showSplashAd() {

    }

    public void showBannerAd(AppActivity activity) {

    }

    public void init(AppActivity app_activity) {
        activity=app_activity;
        AppActivity.log( "初始化adManager");
        // Uses the application context. Both init results are only logged, so JavaScript is not
        // told when config init fails.
        MiMoNewSdk.init(app_activity.getApplicationContext(), "YOUR_MIMO_APP_ID", "天天台球", new MIMOAdSdkConfig.Builder().setDebug(false).build(),
                new IMediationConfigInitListener() {
                    @Override
                    public void onSuccess() {
                        AppActivity.log( "mediation config init success");
                    }

                    @Override
                    public void onFailed(int errorCode) {
                        AppActivity.log( "mediation config init failed");
                    }
                });
    }
    public void loadAd(){
        // Asks for 1080 by 1920 pixel image and view sizes and a rewardCount of 5, with deeplinks
        // allowed.
        final MMAdConfig adConfigs = new MMAdConfig();
        adConfigs.supportDeeplink = true;
        adConfigs.imageHeight = 1920;
        adConfigs.imageWidth = 1080;
        adConfigs.viewWidth = 1080;                         /* 期望view宽高,单位px */
        adConfigs.viewHeight = 1920;
        adConfigs.rewardCount = 5;
        adConfigs.setRewardVideoActivity(activity);
        // A new loader is made on every loadAd call, and onCreate is called on it before load.
        MMAdRewardVideo rewardVideo = new MMAdRewardVideo(activity, "YOUR_REWARD_VIDEO_AD_ID");
        rewardVideo.onCreate();
        rewardVideo.load(adConfigs, new MMAdRewardVideo.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoaded(MMRewardVideoAd ad) {
                // A successful request can still return no ad; that no-fill case is reported as
                // loadFail.
                if (ad != null) {
                    rewardVideoAd=ad;
                    adReward = false;
                    rewardVideoAd.setInteractionListener(new MMRewardVideoAd.RewardVideoAdInteractionListener() {
                        @Override
                        public void onAdVideoComplete(MMRewardVideoAd mmRewardVideoAd) {

                        }

                        @Override
                        public void onAdVideoSkipped(MMRewardVideoAd mmRewardVideoAd) {

                        }

                        @Override
                        public void onAdClosed(MMRewardVideoAd mmRewardVideoAd) {
                            rewardVideoAd = null;
                            // Closed or skipped before the reward: the game is told it was quit.
                            if (!adReward) {
                                runJsCallBack(playQuitClose);
                            }
                        }

                        @Override
                        public void onAdClicked(MMRewardVideoAd mmRewardVideoAd) {

                        }

                        @Override
                        public void onAdError(MMRewardVideoAd mmRewardVideoAd, MMAdError mmAdError) {
                            // onAdError, onAdReward and a close before the reward reach
                            // JavaScript; skip and click send nothing.
                            rewardVideoAd = null;
                            runJsCallBack(playFail);
                        }

                        @Override
                        public void onAdReward(MMRewardVideoAd mmRewardVideoAd, MMAdReward mmAdReward) {
                            adReward = true;
                            runJsCallBack(playFinish);

                        }

                        @Override
                        public void onAdShown(MMRewardVideoAd mmRewardVideoAd) {

                        }
                    });
                    // Shown as soon as it loads, so a single showRewardVideoAd call with no ad
                    // cached ends in a displayed ad.
                    rewardVideoAd.showAd(activity);
                } else {
                    // 广告请求成功，但无填充
                    Log.e("Load Video", "广告请求成功，但无填充");
                    runJsCallBack(loadFail);
                }
            }

            @Override
            public void onRewardVideoAdLoadError(MMAdError error) {
                // 广告加载失败
                Log.e("Load Video", "广告加载失败" + error.toString());
                // A load error sends the same code 3 as no fill, so JavaScript can't tell the two
                // apart.
                runJsCallBack(loadFail);
            }
        });
    }

    /**
     * SDK callbacks don't run JavaScript directly. The call is posted to the game thread, and
     * getCallBackStr builds the script for javaCb.videoCb from the code, for example "1" after an
     * early close.
     */
    private void runJsCallBack(final int videoShowType) {
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                CocosJavascriptJavaBridge.evalString(activity.getCallBackStr("javaCb.videoCb", String.valueOf(videoShowType)));
            }
        });
    }
}
