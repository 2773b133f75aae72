/*
 * Shared enum of AB group names. Groups are saved and compared as the constant's name (e.g.
 * "noset"), so renaming a constant changes the stored values.
 */
package com.qq.tools;

public class CommonConstants {

    /**
     * AB groups in weight order (the n-th weight of an experiment names the n-th group), then
     * noset (in no group) and noinit (AB config not loaded yet).
     */
    public enum ABNums {
        a, b, c, d, noset, noinit
    }
}
