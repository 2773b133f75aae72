/*
 * Assigns the user to A/B experiment groups and stores the result. initAB notes the request time
 * and asks HttpAbTestManager for the experiment config; assignGroups then walks every experiment
 * in that config. For each one, isOpen checks the targeting rules, getOldAB finds any earlier
 * group, clcABData places the user in a weighted bucket, and the private setAB writes the group to
 * the static map and to preferences. Each newly set group other than noset is collected as an
 * ab_-prefixed property and sent to QQSDKAnalytics in one call. Callers read groups through getAB,
 * which answers noinit until the init flag is set.
 */
package com.qq.control;

import android.text.TextUtils;

import com.qq.control.configBean.AbTest;
import com.qq.control.http.HttpAbTestManager;
import com.qq.tools.CommPrefersUtils;
import com.qq.tools.CommonConstants;
import com.qq.tools.CommonUtils;
import com.qq.tools.FileUtils;
import com.qq.tools.GrayRuleUtils;
import com.qq.tools.Loggers;
import com.qq.tools.ToolsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ABTest {
    private static final String TAG = "ABTest";

    /**
     * Created lazily on the first instance() call, with no locking.
     */
    private static ABTest ABTestInstance;
    /**
     * Changes only getAB: when no group is stored, a false value makes it return noinit instead of
     * noset.
     */
    private boolean isInitABSuccess = false;
    /**
     * Names of experiments the user has exited; init forces these to noset the next time it
     * recomputes them.
     */
    private List<String> nowTestName = new ArrayList<String>();
    //上次请求时间
    private long requestTime = 0;

    public boolean isInitABSuccess() {
        return isInitABSuccess;
    }

    public void setInitABSuccess(boolean initABSuccess) {
        isInitABSuccess = initABSuccess;
    }

    /**
     * Marks an experiment as exited, skipping duplicates. It takes effect only when init next
     * recomputes that experiment, which needs no earlier group or recover set to 1.
     */
    public void changeAbResultNoset(String exName) {
        if (!nowTestName.contains(exName))
            nowTestName.add(exName);
    }

    /**
     * ab user eventName前缀 user 和eventName合并
     */
    private String abPrefix = "ab_";
    //实验组map
    public static Map<String, String> mABNumbers = new HashMap<String, String>();
    /**
     * 999 means no override. Any other value replaces the hashed bucket id in clcABData, but only
     * when the manifest flag DEBUG_MODEL is true.
     */
    private static int userid = 999;

    public static ABTest instance() {
        if (ABTestInstance == null) {
            ABTestInstance = new ABTest();
        }
        return ABTestInstance;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }
    public static int getUserid() {
        return userid;
    }

    public static void setUserid(int userid) {
        ABTest.userid = userid;
    }
    /**
     * Sets the static override that clcABData uses in debug builds.
     */
    public void setRuleId(int ruleId) {
        setUserid(ruleId);
    }

    /**
     * The time is recorded before the request starts, and any exception from starting it is logged
     * and swallowed.
     */
    public void initAB() {
        Loggers.LogE("请求图片并保存数据开始");
        try {
            //记录请求时间，用来统计请求时间差
            setRequestTime(System.currentTimeMillis());
            HttpAbTestManager.getSingleInstance().requestConfig(HttpAbTestManager.getSingleInstance().getApi());
        } catch (Exception e) {
            Loggers.LogE("请求图片并保存数据异常==" + e);
        }
    }

    /**
     * Delegates to HttpAbTestManager's setAB, not to the private setAB(String, ABNums) below.
     */
    public void setAB() {
        Loggers.LogE("ab开始分组 ====");
        HttpAbTestManager.getSingleInstance().setAB();
    }

    /**
     * One userProperty object collects results across all experiments. An exception from any init
     * stops the loop, so later experiments are skipped and nothing is sent.
     */
    public void assignGroups() throws Exception {
        //得到abtest配置
        if (!TextUtils.isEmpty(HttpAbTestManager.getTestConfigBean().toString())) {
            JSONObject userProperty = new JSONObject();
            for (int i = 0; i < HttpAbTestManager.getTestConfigBean().getAbTest().size(); i++) {
                Loggers.LogE(TAG + "，进行abtest校验！！---init");
                this.init(HttpAbTestManager.getTestConfigBean().getAbTest().get(i), userProperty);
            }
            // Properties are sent only if at least one experiment produced a group other than
            // noset.
            if (userProperty.length() > 0) {
                QQSDKAnalytics.instance().setUserProperty(userProperty, false);
            }
        } else {
            Loggers.LogE("获取配置为空，不进行abtest校验！！");
        }
    }

    /**
     * Recomputes only when there is no earlier group or the config sets recover to 1. The map and
     * the user property change only when the group differs from the earlier one, or when the
     * experiment was exited, which stores noset.
     */
    private void init(AbTest abBean, JSONObject userProperty) throws Exception {
        //没满足abtest条件，直接返回
        boolean open = isOpen(abBean);
        Loggers.LogE("needChange，是否进行abtest校验！！" + open);
        if (!open) return;
        String exName = abBean.getExName();
        // A stored name that is not an ABNums constant makes valueOf throw, which aborts
        // assignGroups.
        CommonConstants.ABNums iOld = getOldAB(exName);
        Loggers.LogE("setAB，进行abtest校验！！---init iOld===" + iOld);
        //之前未分组 或 需要恢复重新分组 时才计算分组
        if (iOld.equals(CommonConstants.ABNums.noset) || abBean.getRecover() == 1) {
            // clcABData has already written the new group to preferences under the experiment
            // name.
            CommonConstants.ABNums iNew = clcABData(abBean);
            // Example: old group A, recover 1, new group A and not exited gives no map update and
            // no user property.
            if (iOld != iNew || nowTestName.contains(exName)) {
                /**
                 * iNew ==
                 *      noset  不参与实验
                 *      各个群体
                 */
                //如果是不参与的实验 不算用户属性
                Loggers.LogE("setAB***start" + exName + iNew);
                //如果是已退出的实验 也需要置为不参与
                if (nowTestName.contains(exName)) {
                    iNew = CommonConstants.ABNums.noset;
                }
                setAB(exName, iNew);
                // noset groups are stored but are not reported as user properties.
                if (!iNew.equals(CommonConstants.ABNums.noset)){
                    Loggers.LogE("userAbData.put***start" + exName + iNew);
                    userProperty.put(abPrefix + exName, iNew.name());
                }
            }
        }
    }

    /**
     * Runs the checks in order, and the first failing one returns false. A check whose config
     * field is empty is skipped.
     */
    private boolean isOpen(AbTest abBean) throws NullPointerException {
        Loggers.LogE("下拉到的是====" + abBean.getCountryCode() + "本地的是===" + ToolsUtil.getSystemCountry() + "判断条件==" + abBean.getCountryCompareType());
        //国家判断
        if (!TextUtils.isEmpty(abBean.getCountryCompareType())) {
            String allCountryCode = abBean.getCountryCode();
            if (!TextUtils.isEmpty(allCountryCode)) {
                //方便判断 最前边和最后边加","
                String systemCountryCode = "," + ToolsUtil.getSystemCountry() + ",";
                switch (abBean.getCountryCompareType()) {
                    case "EQ":
                        if (!allCountryCode.contains(systemCountryCode)) {
                            Loggers.LogE("EQ====" + allCountryCode + "EQ===" + systemCountryCode);
                            return false;
                        }
                        break;
                    case "NE":
                        if (allCountryCode.contains(systemCountryCode)) {
                            Loggers.LogE("NE====" + allCountryCode + "NE===" + systemCountryCode);
                            return false;
                        }
                        break;
                }
            }
        }
        // The open flag is checked only after the country rule.
        if (abBean.getOpen() == 0) return false;
        if (abBean.getNewUser() == 1) {
            // A missing preference counts as a new user.
            boolean isNewUser = CommPrefersUtils.getBoolean("IS_ABTEST_NEWUEER", true);
            if (!isNewUser) return false;
        }
        // 判断下版本在不在区间范围内
        if (abBean.getVer().length() > 0) {
            //虚拟出来的版本号
            int iVerCode = 0;
            //得到去掉.的版本号 后续比大小
            String[] arr_ver = ToolsUtil.getVersionName().split("\\.");
            if (arr_ver.length >= 3) {
                // Packs major.minor.patch into one int, e.g. 1.2.3 gives 1002003. A part of 1000
                // or more runs into the next field. With fewer than three parts the version check
                // is skipped, and a non-numeric part throws out of assignGroups().
                iVerCode = Integer.parseInt(arr_ver[2]) + Integer.parseInt(arr_ver[1]) * 1000 + Integer.parseInt(arr_ver[0]) * 1000000;
                //去掉.的版本号
                int iCompareVerCode = 0;
                // An empty comparator, or a config version with fewer than three parts, places no
                // limit on the version.
                if (abBean.getVerComparator().length() > 0) {
                    String[] arr_getVer = abBean.getVer().split("\\.");
                    if (arr_getVer.length >= 3) {
                        iCompareVerCode = Integer.parseInt(arr_getVer[2]) + Integer.parseInt(arr_getVer[1]) * 1000 + Integer.parseInt(arr_getVer[0]) * 1000000;
                        // Example: app 1.2.3 gives 1002003 and config 1.2.0 gives 1002000. "ge"
                        // and "greater" pass, "eq" and "le" fail, and unknown values pass.
                        switch (abBean.getVerComparator()) {
                            case "greater":
                                if (iVerCode <= iCompareVerCode) return false;
                                break;
                            case "ge":
                                if (iVerCode < iCompareVerCode) return false;
                                break;
                            case "eq":
                                if (iVerCode != iCompareVerCode) return false;
                                break;
                            case "le":
                                if (iVerCode > iCompareVerCode) return false;
                                break;
                            case "less":
                                if (iVerCode >= iCompareVerCode) return false;
                                break;
                            case "all":
                                Loggers.LogE("ABTEST版本号不做限制");
                                break;
                            default:
                                Loggers.LogE("ABTEST版本号不做限制");
                                break;
                        }
                    }
                }
            }
        }
        //通道名字
        if (abBean.getChannel().length() > 0) {
            String channelName = ToolsUtil.getChannelName("CHANNEL_NAME");
            // This is a substring test, so the config channel may be any part of the channel name.
            if (!channelName.contains(abBean.getChannel())) return false;
        }
        //大于开始时间
        if (abBean.getSTime().length() > 0) {
            // Both dates use the yyyy-MM-dd format and are compared with the current time in
            // milliseconds.
            long startTime_long = CommonUtils.stringToLong(abBean.getSTime(), "yyyy-MM-dd");
            if (System.currentTimeMillis() < startTime_long) return false;
        }
        if (abBean.getETime().length() > 0) {
            long endTime_long = CommonUtils.stringToLong(abBean.getETime(), "yyyy-MM-dd");
            if (System.currentTimeMillis() > endTime_long) return false;
        }

        return true;
    }

    /**
     * 得到老的分组数据
     */
    private CommonConstants.ABNums getOldAB(String exName) {
        // Same lookup as getAB, but it never returns noinit. The in-memory map comes before
        // preferences.
        if (mABNumbers != null && mABNumbers.containsKey(exName)) {
            return CommonConstants.ABNums.valueOf(mABNumbers.get(exName));
        } else if (!TextUtils.isEmpty(CommPrefersUtils.getStringByKey(exName))) {
            return CommonConstants.ABNums.valueOf(CommPrefersUtils.getString(exName, ""));
        } else {
            return CommonConstants.ABNums.noset;
        }
    }

    /**
     * 从缓存中取出来的abtest分组 未初始化为noinit 没有分过组为noset
     */
    public CommonConstants.ABNums getAB(String exName) {
        // The in-memory map is checked first, then preferences. noinit is returned only when
        // neither holds a group and init has not succeeded.
        if (mABNumbers != null && mABNumbers.containsKey(exName)) {
            return CommonConstants.ABNums.valueOf(mABNumbers.get(exName));
        } else if (!TextUtils.isEmpty(CommPrefersUtils.getStringByKey(exName))) {
            return CommonConstants.ABNums.valueOf(CommPrefersUtils.getString(exName, ""));
        } else if (!isInitABSuccess()) {
            return CommonConstants.ABNums.noinit;
        } else {
            return CommonConstants.ABNums.noset;
        }

    }

    /**
     * 保存组数据
     *
     * @param exName   实验名
     * @param iABNums 本次实验组
     */
    private void setAB(String exName, CommonConstants.ABNums iABNums) {
        if (mABNumbers != null) {
            // The map is static, so every instance sees the same groups. Preferences are keyed by
            // the experiment name alone.
            mABNumbers.put(exName, iABNums.name());
        }
        Loggers.LogE("setAB，进行abtest校验！！---" + mABNumbers.get(exName) + exName);
        //sp保存实验组信息
        CommPrefersUtils.putString(exName, iABNums.name());
    }

    /**
     * 组的分配  数据A  权重
     */
    private CommonConstants.ABNums clcABData(AbTest abBean) throws Exception {
        // Picks a group index by matching the bucket id to contiguous weight ranges and maps index
        // i to ABNums.values()[i]. Weight order must therefore follow enum order, and more weights
        // than constants throws. When no range matches, or arg is empty, the result is noset.
        boolean isDebug = FileUtils.readValueFromManifestForBool(ToolsUtil.getApplication(), "DEBUG_MODEL");
        //实验影响因子
        if (abBean.getArg().length() > 0) {

            //因子
            String[] weights = abBean.getArg().split(",");
            //拿到区间
            String[] arr_range = {};
            if (!TextUtils.isEmpty(abBean.getGroupName()))
                arr_range = abBean.getGroupArg().split("-");
            // Range mode applies only when groupName is non-empty and groupArg splits into exactly
            // two parts, min-max.
            if (arr_range.length == 2) {
                // The id is hashed from random and groupName, so experiments that share a
                // groupName share a bucket id.
                int gUserId = GrayRuleUtils.getRuleId(abBean.getRandom(), abBean.getGroupName());
                if (getUserid() != 999 && isDebug) {
                    gUserId = getUserid();
                }
                Loggers.LogE("setAB，进行abtest校验！！---clcABData gUserId===" + gUserId);
                int[][] range = new int[weights.length][2];
                int nMinNum = Integer.parseInt(arr_range[0]);
                int nMaxNum = Integer.parseInt(arr_range[1]);
                int dis = nMaxNum - nMinNum;
                for (int i = 0; i < weights.length; i++) {
                    int weight = Integer.parseInt(weights[i]);
                    // Example: groupArg "0-100" with arg "50,50" gives ranges [0,50) and [50,100),
                    // so id 70 picks index 1. Integer division truncates each bound.
                    int maxNum = nMinNum + dis * weight / 100;
                    range[i][0] = nMinNum;
                    range[i][1] = maxNum;
                    // Each range starts where the last one ended, so the ranges never overlap.
                    nMinNum = maxNum;
                    if (gUserId >= range[i][0] && gUserId < range[i][1]) {
                        CommonConstants.ABNums iABNums = CommonConstants.ABNums.values()[i];
                        //sp保存实验组信息
                        CommPrefersUtils.putString(abBean.getExName(), iABNums.name());
                        Loggers.LogE("setAB，进行abtest校验！！-gUserId--clcABData===" + iABNums.name());
                        return iABNums;
                    }
                }
            } else {
                // Without a range, the weights are widths counted from 0: "30,70" gives [0,30) and
                // [30,100).
                int gUserId = GrayRuleUtils.getRuleId(abBean.getRandom(), abBean.getExName());
                if (getUserid() != 999 && isDebug) {
                    gUserId = getUserid();
                }
                Loggers.LogE("setAB，进行abtest校验！！---clcABData userId===" + gUserId);
                int minNumber = 0;
                for (int i = 0; i < weights.length; i++) {
                    int weight = Integer.parseInt(weights[i]);
                    int maxNumber = minNumber + weight;
                    if (gUserId >= minNumber && gUserId < maxNumber) {
                        CommonConstants.ABNums iABNums = CommonConstants.ABNums.values()[i];
                        //sp保存实验组信息
                        CommPrefersUtils.putString(abBean.getExName(), iABNums.name());
                        Loggers.LogE("setAB，进行abtest校验！！-userId--clcABData===" + iABNums.name());
                        return iABNums;
                    } else {
                        minNumber = maxNumber;
                    }
                }
            }

        }

        Loggers.LogE("setAB，进行abtest校验！！---clcABData noset");
        // noset is also written to preferences, so a later init reads it as the earlier group.
        CommPrefersUtils.putString(abBean.getExName(), CommonConstants.ABNums.noset.name());
        return CommonConstants.ABNums.noset;

    }

}
