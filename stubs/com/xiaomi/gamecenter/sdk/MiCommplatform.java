// Stand-in for part of the Xiaomi game-center payment SDK, which no registry serves: a billing
// service is not rebuilt here, only the members the game shell calls.
// Every payment answers unpaid (PAY_FAILED) unless a test's own call sets the code the next
// payment answers.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;

import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class MiCommplatform {
    public static final int PAY_FAILED = -18003;
    private static final MiCommplatform sInstance = new MiCommplatform();
    private Integer mNextPayCode;

    public static MiCommplatform getInstance() {
        return sInstance;
    }

    public void answerNextPayWith(int code) {
        mNextPayCode = code;
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        int code = mNextPayCode == null ? PAY_FAILED : mNextPayCode;
        mNextPayCode = null;
        listener.finishPayProcess(code);
    }
}
