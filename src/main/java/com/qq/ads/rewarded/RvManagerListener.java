/*
 * Declares the callbacks RvInstance forwards from the WindMill rewarded ad: request, load success
 * and failure, show, close, click, reward and play failure. Each carries the ad group, and the
 * playback events also carry the scene given to the show call.
 */
package com.qq.ads.rewarded;

import com.windmill.sdk.models.AdInfo;
import com.windmill.sdk.reward.WMRewardInfo;

/**
 * detail:激励视频监听
 */
public interface RvManagerListener {

    /**
     * Called before the load is posted, and carries only the group.
     */
    void onRewardVideoRequest(int group);

    /**
     * 广告加载成功
     */
    void onRewardVideoLoaded(String message, AdInfo info, int group);

    /**
     * 广告加载失败
     * code 错误码
     * msg 错误描述
     */
    void onRewardVideoLoadedFailed(String message, int code, String msg, int group);

    /**
     * 广告显示成功
     */
    void onRewardVideoShow(String message, AdInfo info, int group,String scene);

    /**
     * 广告关闭
     */
    void onRewardVideoClose(String message, int group,String scene);

    /**
     * 广告点击
     */
    void onRewardVideoClick(String message, int group,String scene);


    /**
     * 广告播放有效
     * info 广告信息
     */
    void onRewardVideoAdVerify(String message, AdInfo info, WMRewardInfo rewardInfo, String openId, int group,String scene);


    /**
     * 广告play 失败
     */
    void onRewardVideoPlayFailed(String message, String error, int group,String scene);

}
