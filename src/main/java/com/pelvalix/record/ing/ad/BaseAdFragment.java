/*
 * Fragment counterpart of BaseAdActivity, sharing its static lastClassName, interval and last-show
 * time, with onAdPassed as the action to continue. showAdIfIntervalPassed continues at once when
 * the VIP gate is on or the interval since lastAdShowTime has not passed, and otherwise starts the
 * interstitial flow without the login or VIP redirect.
 */
package com.pelvalix.record.ing.ad;

import android.content.Intent;
import android.os.Bundle;

import com.pelvalix.record.ing.base.BaseFragment;
import com.pelvalix.record.ing.loginAndVip.ui.RegisterActivity;
import com.pelvalix.record.ing.loginAndVip.ui.VipActivity;
import com.pelvalix.record.ing.manager.UserManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseAdFragment extends BaseFragment {
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void adClose(AdCloseEvent event) {
        // The first matching subscriber clears the name, so another live instance of the same
        // class that gets the same event does not continue.
        if (getClass().getName().equals(BaseAdActivity.lastClassName)) {
            BaseAdActivity.lastClassName = null;
            onAdPassed();
        }
    }

    protected void onAdPassed() {
    }

    protected void gateAndShowAd() {
        if (AdConfig.vipGateEnabled) {
            if (!UserManager.getInstance().isLoggedIn()) {
                RegisterActivity.start(getActivity(), true);
            } else if (UserManager.getInstance().isVip()) {
                onAdPassed();
            } else {
                startActivity(new Intent(getActivity(), VipActivity.class));
            }
        } else {
            BaseAdActivity.lastClassName = getClass().getName();
            AdManager adManager = AdManager.getInstance();
            adManager.setActivity(getActivity()).showInterstitialAd(true, true);
        }
    }

    protected void showAdIfIntervalPassed() {
        if (AdConfig.vipGateEnabled) {
            onAdPassed();
        } else {
            // lastAdShowTime starts at 0, so the first call always passes the interval and starts
            // the ad flow.
            if (System.currentTimeMillis() - BaseAdActivity.lastAdShowTime < BaseAdActivity.adIntervalMillis) {
                onAdPassed();
            } else {
                BaseAdActivity.lastClassName = getClass().getName();
                AdManager adManager = AdManager.getInstance();
                adManager.setActivity(getActivity()).showInterstitialAd(false, false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerEventBus();//如果要接收广告事件，请将此行添加到 Fragment 的 onCreate 方法中
    }
}
