// Stand-in for part of the Xiaomi ad mediation SDK, which no registry serves: an ad service is not
// rebuilt here, only the members the game shell calls.
// Initialisation always succeeds.
package com.xiaomi.ad.mediation.mimonew;

import android.content.Context;

import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;

public class MiMoNewSdk {
    public static void init(Context context, String appId, String appName, MIMOAdSdkConfig config,
                            IMediationConfigInitListener listener) {
        listener.onSuccess();
    }
}
