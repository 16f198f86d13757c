// Stand-in for part of the Xiaomi ad mediation SDK, which no registry serves: an ad service is not
// rebuilt here, only the members the game shell calls.
package com.xiaomi.ad.mediation.mimonew;

public class MIMOAdSdkConfig {
    final boolean debug;

    MIMOAdSdkConfig(boolean debug) {
        this.debug = debug;
    }

    public static class Builder {
        private boolean mDebug;

        public Builder setDebug(boolean debug) {
            mDebug = debug;
            return this;
        }

        public MIMOAdSdkConfig build() {
            return new MIMOAdSdkConfig(mDebug);
        }
    }
}
