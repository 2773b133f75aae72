/*
 * Gson-mapped ads section of the SDK config: an enable flag and one entry per network. toString
 * serializes the bean back to JSON with a new Gson on each call.
 */
package com.qq.control.bean;

import com.google.gson.Gson;

import java.util.List;

public class Ads {
    private boolean isEnable;
    private List<AdsList> list;

    public boolean getIsEnable() {
        return isEnable;
    }

    public void setIsEnable(boolean isEnable) {
        this.isEnable = isEnable;
    }

    public List<AdsList> getList() {
        return list;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
