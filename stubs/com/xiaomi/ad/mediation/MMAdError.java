// Stand-in for part of the Xiaomi ad mediation SDK, which no registry serves: an ad service is not
// rebuilt here, only the members the game shell calls.
package com.xiaomi.ad.mediation;

public class MMAdError {
    public final int errorCode;
    public final String errorMessage;

    public MMAdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "MMAdError{" + errorCode + ", " + errorMessage + "}";
    }
}
