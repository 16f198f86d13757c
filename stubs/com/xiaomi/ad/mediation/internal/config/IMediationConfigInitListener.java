// Stand-in for part of the Xiaomi ad mediation SDK, which no registry serves: an ad service is not
// rebuilt here, only the members the game shell calls.
package com.xiaomi.ad.mediation.internal.config;

public interface IMediationConfigInitListener {
    void onSuccess();

    void onFailed(int errorCode);
}
