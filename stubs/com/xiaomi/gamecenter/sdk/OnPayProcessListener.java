// Stand-in for part of the Xiaomi game-center payment SDK, which no registry serves: a billing
// service is not rebuilt here, only the members the game shell calls.
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
