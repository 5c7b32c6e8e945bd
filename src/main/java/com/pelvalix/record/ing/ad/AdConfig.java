/*
 * Holds process-wide ad settings in static fields: the SDK app ID, the slot codes for feed,
 * full-screen and banner ads, and two switches that decide whether ads run at all. AdSdkHelper
 * reads the app ID only when it first starts the SDK, so setAppId has to run before that, while
 * AdManager reads a slot code on every request.
 */
package com.pelvalix.record.ing.ad;

public class AdConfig {
    private static String appId = "1";
    private static String feedCodeId = "";
    private static String fullScreenCodeId = "";
    private static String bannerCodeId = "";
    private static String channel = "";

    public static int configVersion = 0;

    public static String getAppId() {
        return appId;
    }

    public static String getBannerCodeId() {
        return bannerCodeId;
    }

    public static String getFullScreenCodeId() {
        return fullScreenCodeId;
    }

    public static String getFeedCodeId() {
        return feedCodeId;
    }

    /**
     * 设置渠道
     */
    public static void setChannel(String name) {
        AdConfig.channel = name;
    }

    /**
     * 单独配置应用 ID
     */
    public static void setAppId(String appId) {
        AdConfig.appId = appId;
    }

    /**
     * 配置 Banner 广告代码
     */
    public static void setBannerCodeId(String bannerCodeId) {
        AdConfig.bannerCodeId = bannerCodeId;
    }

    /**
     * 配置全屏广告代码
     */
    public static void setFullScreenCodeId(String fullScreenCodeId) {
        AdConfig.fullScreenCodeId = fullScreenCodeId;
    }

    /***
     * 配置信息流广告代码
     */
    public static void setFeedCodeId(String feedCodeId) {
        AdConfig.feedCodeId = feedCodeId;
    }

    /**
     * When false, AdManager skips requests and posts a close event so waiting screens continue.
     */
    public static boolean adEnabled = true;
    public static boolean vipGateEnabled = false;
}
