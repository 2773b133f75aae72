/*
 * Plain holder of one ad slot's data; its fields are set directly or through the accessors.
 */
package com.qq.ads.utils;

/**
 * One ad slot: its price, its group, its flag and its load state.
 */
public class AdsInstance {
    /**
     * eCPM of the loaded ad, in yuan.
     */
    public double mECpm;
    public int mGroup;
    protected String mFlag;
    private int mLoadState;

    public void setFlag(String flag) {
        mFlag = flag;
    }

    public int getLoadState() {
        return mLoadState;
    }

    /**
     * The value is not checked here, so any int is stored.
     */
    public void setLoadState(int loadState) {
        mLoadState = loadState;
    }
}
