/*
 * Callbacks from VipPromptDialog: onVip for VIP users, onWatchAd for the ad button.
 */
package com.pelvalix.record.ing.loginAndVip.ui;

public interface VipPromptListener {
    void onVip();

    void onWatchAd();

}
