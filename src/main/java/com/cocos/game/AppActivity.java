package com.cocos.game;

import android.os.Bundle;
import android.util.Log;

import com.bytedance.ttgame.core.AdManager;
import com.bytedance.ttgame.core.PayManager;
import com.cocos.lib.CocosActivity;

/**
 * The game's start. It brings up the ad and payment managers; the game's JavaScript reaches them
 * through the static methods below, by reflection.
 */
public class AppActivity extends CocosActivity {
    private static final String TAG = "AppActivity";
    private static AppActivity sInstance;

    private final AdManager adManager = new AdManager();
    private final PayManager payManager = new PayManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        adManager.init(this);
        payManager.init(this);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * The script that calls fn with arg as a string, e.g. javaCb.videoCb('3').
     */
    public String getCallBackStr(String fn, String arg) {
        return fn + "('" + arg + "')";
    }

    /**
     * Called from JavaScript: shows an ad of adType, e.g. "rewardVideoAd".
     */
    public static void showAd(final String adType, final String adTypeName) {
        sInstance.runOnUiThread(() -> sInstance.adManager.switchAd(adType, adTypeName));
    }

    /**
     * Called from JavaScript: pays for payItem under the order number outTrade.
     */
    public static void pay(final String outTrade, final String payItem) {
        sInstance.runOnUiThread(() -> sInstance.payManager.realPay(outTrade, payItem));
    }
}
