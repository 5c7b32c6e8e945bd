/*
 * Starts the ad SDK once per process and manages the personalised-ads switch. The first init call
 * builds the SDK config from AdConfig's app ID and the stored switch; later calls skip the SDK and
 * report success straight to the callback. The switch lives in the "ADNotice" preferences under
 * "isOpen", defaulting to true, and setAdOpen both saves it and pushes the new value to the
 * running SDK.
 */
package com.pelvalix.record.ing.ad;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.pelvalix.record.ing.App;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdSdkHelper {
    private static boolean initialized = false;

    /**
     * 返回 TTAdManager
     */
    public static TTAdManager getAdManager() {
        return TTAdSdk.getAdManager();
    }

    /**
     * 初始化
     */
    public static void init(TTAdSdk.InitCallback callback) {
        initSdkOnce(callback);
    }

    // 保存个性化广告开关并更新 SDK 配置
    public static void setAdOpen(boolean adOpen) {
        App.getInstance().getSharedPreferences("ADNotice", Context.MODE_PRIVATE)
                .edit().putBoolean("isOpen", adOpen).apply();
        TTAdSdk.updateAdConfig(new TTAdConfig.Builder().data(buildPersonalAdsJson(adOpen)).build());
    }

    private static void initSdkOnce(TTAdSdk.InitCallback callback) {
        // The flag is set as soon as TTAdSdk.init has been called, before its callback fires, so
        // every later call takes the else branch.
        if (!initialized) {
            TTAdSdk.init(App.getInstance(), buildConfig(), callback);
            initialized = true;
        } else {
            if (callback != null) {
                callback.success(); // 直接触发成功回调
            }
        }
    }

    private static TTAdConfig buildConfig() {
        return new TTAdConfig.Builder()
                //广告请求app id
                .appId(AdConfig.getAppId())
                .directDownloadNetworkType()
                //个性化广告字段配置
                .data(buildPersonalAdsJson(isAdOpen()))
                .useTextureView(true)
                //允许通知栏下载提示
                .allowShowNotify(true)
                // 关闭 SDK 的调试信息
                .debug(false)
                .supportMultiProcess(false)
                .build();
    }

    // 是否开启个性化广告
    public static boolean isAdOpen() {
        // 从 SharedPreferences 读取设置的状态，默认值为 true
        return App.getInstance().getSharedPreferences("ADNotice", Context.MODE_PRIVATE)
                .getBoolean("isOpen", true);
    }


    /**
     * Builds a one-entry JSON array; for example, false gives
     * [{"name":"personal_ads_type","value":"0"}], and a JSON error yields an empty string.
     */
    private static String buildPersonalAdsJson(boolean isOpenPersonAds) {
        JSONArray load = new JSONArray();
        JSONObject item1 = new JSONObject();
        try {
            item1.put("name", "personal_ads_type");
            item1.put("value", isOpenPersonAds ? "1" : "0");
            load.put(item1);
            return load.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return  "";
    }

}
