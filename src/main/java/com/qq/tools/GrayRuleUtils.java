/*
 * Derives a per-install bucket for AB rollout from a SHA-256 hash, with no stored state.
 */
package com.qq.tools;

import com.qq.ads.rewarded.SHAUtil;
import com.qq.analytics.ThinkingManager;

/**
 * Gray release buckets for AB experiments.
 */
public class GrayRuleUtils {

    /**
     * This install's bucket 0-99 for one experiment: the same on every call for the same analytics
     * distinct id, experiment name and random salt, and spread evenly across installs.
     */
    public static int getRuleId(int random, String name) {
        // The colons keep name and salt apart, so name "a1" with salt 2 and name "a" with salt 12
        // hash different strings.
        String hash = SHAUtil.getSHA256(ThinkingManager.instance().getDistinctId() + ":" + name + ":" + random);
        // Eight hex digits range from 0 to 4294967295, which fits in a long, and % 100 gives 0-99.
        // For example, 0000012c is 300, which gives bucket 0.
        return (int) (Long.parseLong(hash.substring(0, 8), 16) % 100);
    }
}
