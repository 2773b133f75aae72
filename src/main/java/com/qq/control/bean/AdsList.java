/*
 * Plain bean that Gson fills from one element of the ads list: a network type, its app key, one
 * placement id per ad format, and a region string. The getters and setters only read and write the
 * fields, with no checks, so any id that the config omits stays null.
 */
package com.qq.control.bean;

/**
 * One ad network of the config, with its ids and the regions it serves.
 */
public class AdsList {
    /**
     * Gson matches JSON keys to these field names by default, so renaming a field stops it from
     * being read from the config unless the JSON key is renamed too.
     */
    private String type;
    private String appKey;
    private String bannerId;
    private String splashId;
    private String interId;
    private String rewardId;
    private String nativeId;
    private String region;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getBannerId() {
        return bannerId;
    }

    public void setBannerId(String bannerId) {
        this.bannerId = bannerId;
    }

    public String getSplashId() {
        return splashId;
    }

    public void setSplashId(String splashId) {
        this.splashId = splashId;
    }

    public String getInterId() {
        return interId;
    }

    public void setInterId(String interId) {
        this.interId = interId;
    }

    public String getRewardId() {
        return rewardId;
    }

    public void setRewardId(String rewardId) {
        this.rewardId = rewardId;
    }

    public String getNativeId() {
        return nativeId;
    }

    public void setNativeId(String nativeId) {
        this.nativeId = nativeId;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
