// Stand-in for part of the Xiaomi game-center payment SDK, which no registry serves: a billing
// service is not rebuilt here, only the members the game shell calls.
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfo {
    private String mCpOrderId;
    private String mProductCode;
    private int mCount;

    public void setCpOrderId(String cpOrderId) {
        mCpOrderId = cpOrderId;
    }

    public void setProductCode(String productCode) {
        mProductCode = productCode;
    }

    public void setCount(int count) {
        mCount = count;
    }
}
