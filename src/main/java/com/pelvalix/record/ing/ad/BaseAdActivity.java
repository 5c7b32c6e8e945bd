/*
 * Base activity that runs an action only after an ad or a VIP check. gateAndShowAd stores the
 * subclass's class name in the shared static lastClassName and starts AdManager's interstitial
 * flow; when an AdCloseEvent arrives on the main thread, only the screen whose class name matches
 * clears it and runs onAdProceed. With the VIP gate on, no ad is shown: VIP users proceed at once
 * and others are sent to login or the VIP screen.
 */
package com.pelvalix.record.ing.ad;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.pelvalix.record.ing.base.BaseActivity;
import com.pelvalix.record.ing.loginAndVip.ui.RegisterActivity;
import com.pelvalix.record.ing.loginAndVip.ui.VipActivity;
import com.pelvalix.record.ing.manager.UserManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseAdActivity extends BaseActivity {
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void adClose(AdCloseEvent event) {
        if (getClass().getName().equals(lastClassName)) {
            lastClassName = null;
            onAdProceed();
        }
    }

    protected void onAdProceed() {
    }

    public static long adIntervalMillis = 2 * 60 * 1000;
    public static long lastAdShowTime = 0;
    public static long lastAdRequestTime = 0;

    protected void showBannerAdIfIntervalPassed(ViewGroup container) {
        if (AdConfig.vipGateEnabled) {
            return;
        }
        long now = System.currentTimeMillis();
        // Throttles banner requests across all activities: with the 120000 ms interval, a request
        // at time t blocks calls until t + 120000, and the time is stored before loading, so a
        // failed load still counts.
        if (now - lastAdRequestTime >= adIntervalMillis) {
            lastAdRequestTime = now;
            AdManager.getInstance().setActivity(this).showBannerAd(container);
        }
    }

    protected void gateAndShowAd() {
        if (AdConfig.vipGateEnabled) {
            if (!UserManager.getInstance().isLoggedIn()) {
                RegisterActivity.start(BaseAdActivity.this, true);
            } else if (UserManager.getInstance().isVip()) {
                onAdProceed();
            } else {
                context.startActivity(new Intent(context, VipActivity.class));
            }
        } else {
            lastClassName = getClass().getName();
            AdManager adManager = AdManager.getInstance();
            adManager.setActivity(BaseAdActivity.this).showInterstitialAd(true, true);
        }
    }

    public static String lastClassName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerEventBus();//如果要接收广告事件，请将此行添加到 Activity 的 onCreate 方法中
    }
}
