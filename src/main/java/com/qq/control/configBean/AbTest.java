/*
 * Read-only Gson bean for one experiment. The grouping code reads its conditions and weights
 * through the getters, and nothing here validates them.
 */
package com.qq.control.configBean;

/**
 * One AB experiment of the config. Conditions: countryCompareType (EQ, NE) with countryCode
 * (",cn,us,"), open (0 closed), newUser (1 new users only), ver with verComparator (greater, ge,
 * eq, le, less, all), channel, sTime and eTime (yyyy-MM-dd). Groups: arg holds the weights of
 * groups a, b, c, d; groupName and groupArg ("0-100") bucket several experiments together;
 * random salts the bucket; recover 1 regroups on every run.
 */
public class AbTest {
    private String exName;
    private String countryCode;
    private String countryCompareType;
    /**
     * An int that the JSON omits stays 0, so an experiment without "open" counts as closed.
     */
    private int open;
    private int newUser;
    private String ver;
    private String verComparator;
    private String channel;
    /**
     * Dates are text. In the tests, an empty sTime or eTime leaves the experiment unrestricted,
     * while an eTime of 2020-01-01 closes it.
     */
    private String sTime;
    private String eTime;
    /**
     * Also defaults to 0 when absent, which keeps a saved group instead of regrouping.
     */
    private int recover;
    /**
     * Comma-separated weights in group order. In the tests, "0,100" sends every install to b, and
     * "50,50" sends bucket 10 to a and bucket 60 to b.
     */
    private String arg;
    private String groupName;
    private String groupArg;
    /**
     * GrayRuleUtils hashes a random salt together with the experiment name, so changing either
     * value moves installs into new buckets.
     */
    private int random;

    public String getExName() {
        return exName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryCompareType() {
        return countryCompareType;
    }

    public int getOpen() {
        return open;
    }

    public int getNewUser() {
        return newUser;
    }

    public String getVer() {
        return ver;
    }

    public String getVerComparator() {
        return verComparator;
    }

    public String getChannel() {
        return channel;
    }

    public String getSTime() {
        return sTime;
    }

    public String getETime() {
        return eTime;
    }

    public int getRecover() {
        return recover;
    }

    public String getArg() {
        return arg;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupArg() {
        return groupArg;
    }

    public int getRandom() {
        return random;
    }
}
