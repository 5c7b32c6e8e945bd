// A stand-in for the Pangle ad SDK's entry point (no ad network): init succeeds and keeps the config;
// updateAdConfig keeps the new data setting.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {
    private static final TTAdManager manager = new TTAdManager();
    private static TTAdConfig config;
    private static boolean initSuccess;

    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, TTAdConfig adConfig, InitCallback callback) {
        config = adConfig;
        // Always succeeds here, without the network; Pangle's init may call fail.
        initSuccess = true;
        if (callback != null) {
            callback.success();
        }
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    public static TTAdManager getAdManager() {
        return manager;
    }

    public static void updateAdConfig(TTAdConfig adConfig) {
        if (config == null) {
            config = adConfig;
        } else {
            config = new TTAdConfig.Builder().appId(config.getAppId()).data(adConfig.getData()).build();
        }
    }

    public static TTAdConfig getAdConfig() {
        return config;
    }
}
