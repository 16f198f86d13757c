/*
 * Exercises AppActivity's ad and payment bridge as the game's JavaScript reaches it: each call
 * goes through a static entry point. The outcome is read back as the last script logged under
 * CocosJavascriptJavaBridge.TAG, after idling the main looper where runOnGameThread posts its
 * work. Per call, the ad SDK and the payment platform are steered by their answerNext methods. A
 * call with no answer set takes the default path, which shows the ad or fails the payment. The
 * activity is built before each test so that its setup has run.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cocos.lib.CocosJavascriptJavaBridge;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Before
    public void start() {
        // Setup runs the activity's onCreate, whose log line the ad-SDK test looks for.
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    private static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CocosJavascriptJavaBridge.TAG)) {
            scripts.add(item.msg);
        }
        return scripts;
    }

    /** Asks for an ad as the game's JavaScript does and answers the script that reached it. */
    private static String showAd(String type) {
        // The count is taken before the call, so an unchanged count afterwards means no script was
        // evaluated.
        int before = scripts().size();
        AppActivity.showAd(type, "level-end");
        assertEquals("evaluated on the game thread, not at once", before, scripts().size());
        shadowOf(Looper.getMainLooper()).idle();
        List<String> scripts = scripts();
        // Returns null when no new script was logged, as for an unknown ad type.
        return scripts.size() == before ? null : scripts.get(scripts.size() - 1);
    }

    private static String pay(String item) {
        AppActivity.pay("order-1", item);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> scripts = scripts();
        // Returns the latest script even if this call logged none, so silent outcomes need the
        // counting done in the last test.
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }

    @Test
    public void startInitialisesTheAdSdk() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppActivity")) {
            messages.add(item.msg);
        }
        assertTrue(messages.toString(), messages.contains("mediation config init success"));
    }

    @Test
    public void rewardVideoReportsEachOutcome() {
        // A no-fill and a load error both report '3'.
        MMAdRewardVideo.answerNextLoadWithNoFill();
        assertEquals("javaCb.videoCb('3')", showAd("rewardVideoAd"));
        MMAdRewardVideo.answerNextLoadWithError(new MMAdError(-1, "network"));
        assertEquals("javaCb.videoCb('3')", showAd("rewardVideoAd"));

        // With no answer set, the ad loads and shows, reporting '0'.
        assertEquals("javaCb.videoCb('0')", showAd("rewardVideoAd"));
        // A shown ad is used up: the next request loads a fresh one and meets the load error.
        MMAdRewardVideo.answerNextLoadWithError(new MMAdError(-1, "network"));
        assertEquals("javaCb.videoCb('3')", showAd("rewardVideoAd"));
        MMRewardVideoAd.answerNextShowWithError(new MMAdError(-2, "player"));
        assertEquals("javaCb.videoCb('2')", showAd("rewardVideoAd"));
        MMRewardVideoAd.answerNextShowWithSkip();
        assertEquals("javaCb.videoCb('1')", showAd("rewardVideoAd"));

        // An unknown ad type evaluates no script at all.
        assertEquals(null, showAd("bannerAdOfSomeKind"));
    }

    @Test
    public void paymentReportsEachOutcome() {
        // With no answer set, the payment fails.
        assertEquals("javaCb.payCb('fail')", pay("coins"));
        assertEquals("支付失败！", ShadowToast.getTextOfLatestToast());

        MiCommplatform.getInstance().answerNextPayWith(0);
        assertEquals("javaCb.payCb('ok')", pay("coins"));
        assertEquals("支付成功！", ShadowToast.getTextOfLatestToast());

        MiCommplatform.getInstance().answerNextPayWith(-18004);
        assertEquals("javaCb.payCb('fail')", pay("coins"));
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast());

        // With -18006, neither a script nor a toast follows, so counts are compared, because pay
        // would return the previous script.
        int scripts = scripts().size();
        int toasts = ShadowToast.shownToastCount();
        MiCommplatform.getInstance().answerNextPayWith(-18006);
        pay("coins");
        assertEquals(scripts, scripts().size());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
