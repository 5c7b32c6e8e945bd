/*
 * Drives ad display through one shared instance that wraps the ad SDK's native loader. Callers
 * first pass the current Activity with setActivity, then ask for a banner, a full-screen video or
 * the gated interstitial flow; that Activity shows the video and hosts the dislike dialog. The end
 * of an ad, or the skipping of one, is reported by posting an AdCloseEvent on the default
 * EventBus, which the base activity and fragment use to continue the blocked action. The AdConfig
 * flags are checked on each request, so changes apply on the next call.
 */
package com.pelvalix.record.ing.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.DislikeInfo;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.pelvalix.record.ing.App;
import com.pelvalix.record.ing.loginAndVip.ui.RegisterActivity;
import com.pelvalix.record.ing.loginAndVip.ui.VipActivity;
import com.pelvalix.record.ing.loginAndVip.ui.VipPromptDialog;
import com.pelvalix.record.ing.loginAndVip.ui.VipPromptListener;
import com.pelvalix.record.ing.manager.UserManager;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class AdManager {
    /**
     * The static instance keeps the last Activity passed to setActivity alive until another one
     * replaces it.
     */
    @SuppressLint("StaticFieldLeak")
    private static AdManager instance;
    private TTAdNative adNative;
    private Activity activity;

    // 私有构造方法，防止外部实例化
    private AdManager() {
        // 创建 TTAdNative
        adNative = AdSdkHelper.getAdManager().createAdNative(App.getInstance());
    }

    // 发送广告关闭事件
    private void postAdClosedEvent() {
        EventBus.getDefault().post(new AdCloseEvent());
    }

    // 获取单例实例
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        // A null loader is retried on every later call rather than only once at construction.
        if (instance.adNative == null) {
            instance.adNative = AdSdkHelper.getAdManager().createAdNative(App.getInstance());
        }
        return instance;
    }

    // 插屏广告
    public void showFullScreenAd() {
        // A missing loader, ads off or the VIP gate on all count as a finished ad: the close event
        // goes out at once so the waiting screen proceeds without an ad.
        if (adNative == null || !AdConfig.adEnabled || AdConfig.vipGateEnabled) {
            postAdClosedEvent();
            return;
        }
        AdSlot adSlot = new AdSlot.Builder()
                // 广告位id
                .setCodeId(AdConfig.getFullScreenCodeId())
                //期望模版渲染的大小(单位dp)
                .setExpressViewAcceptedSize(500, 500)
                .setSupportDeepLink(true)
                .setOrientation(1)
                .build();

        adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.i("广告TAG", "插屏广告，" + code + " : " + message);
                // A load failure also posts the close event, so the user is not left waiting on an
                // ad that will never appear.
                postAdClosedEvent();
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        Log.d("广告TAG", "Callback --> " + "插屏广告" + " show");
                    }
                    @Override
                    public void onAdVideoBarClick() {
                        Log.d("广告TAG", "Callback --> " + "插屏广告" + " bar click");
                    }
                    @Override
                    public void onAdClose() {
                        Log.d("广告TAG", "Callback --> " + "插屏广告" + " close");
                        // Only closing the ad releases the waiting screen; show, skip and
                        // completion are just logged.
                        postAdClosedEvent();
                    }
                    @Override
                    public void onVideoComplete() {
                        Log.d("广告TAG", "Callback --> " + "插屏广告" + " complete");
                    }
                    @Override
                    public void onSkippedVideo() {
                        Log.d("广告TAG", "Callback --> " + "插屏广告" + " skipped");
                    }
                });
                // Shows in whichever Activity was last set; if setActivity was never called,
                // activity is null here.
                ad.showFullScreenVideoAd(activity);
            }

            @Override
            public void onFullScreenVideoCached() {

            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {

            }
        });
    }

    // 设置 Activity
    public AdManager setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public void showBannerAd(ViewGroup container) {
        // As in showFullScreenAd, no banner is requested while the SDK has produced no native loader.
        if (adNative == null || !AdConfig.adEnabled || AdConfig.vipGateEnabled) {
            return;
        }
        AdSlot adSlot = new AdSlot.Builder()
                // 广告位id
                .setCodeId(AdConfig.getBannerCodeId())
                .setSupportDeepLink(true)
                // 请求广告数量为3条
                .setAdCount(3)
                .setExpressViewAcceptedSize(600, 90)
                .build();

        // Three ads are requested but only the first is used; a null first entry ends the load
        // with nothing shown.
        adNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {

            @Override
            public void onError(int code, String message) {
                Log.d("广告TAG", "showBannerBottom code==" + code + ", message = " + message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads.get(0) == null) {
                    return;
                }
                TTNativeExpressAd ad = ads.get(0);
                // The banner rotates every 15000 ms, that is 15 seconds.
                ad.setSlideIntervalTime(15000);
                ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdShow(View view, int type) {
                    }

                    @Override
                    public void onAdClicked(View view, int type) {
                    }

                    @Override
                    public void onRenderFail(View view, String message, int code) {
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        // Each successful render replaces whatever the container held; with a null
                        // container the ad renders but is never attached.
                        if (container != null) {
                            container.removeAllViews();
                            container.addView(view);
                        }
                    }
                });
                final DislikeInfo dislikeInfo = ad.getDislikeInfo();
                // The custom dislike dialog is attached only when the ad offers at least one
                // filter word; picking a word clears the container, removing the banner.
                if (dislikeInfo != null && dislikeInfo.getFilterWords() != null && !dislikeInfo.getFilterWords().isEmpty()) {
                    DislikeDialog dialog = new DislikeDialog(activity, dislikeInfo);
                    dialog.setListener(word -> container.removeAllViews());
                    ad.setDislikeDialog(dialog);
                }
                ad.render();
            }
        });
    }

    /**
     * callbackFirst: with ads off or VIP gate on, send the user to login or VIP instead of
     * proceeding; the prompt dialog always offers the ad.
     */
    public void showInterstitialAd(boolean callbackFirst, boolean canCancel) {
        // With ads on and no VIP gate, the prompt dialog decides: choosing VIP posts the close
        // event at once, while choosing the ad starts showFullScreenAd, which posts it later.
        if (AdConfig.adEnabled && !AdConfig.vipGateEnabled) {
            VipPromptDialog.show2(activity, new VipPromptListener() {
                @Override
                public void onVip() {
                    postAdClosedEvent();
                }

                @Override
                public void onWatchAd() {
                    showFullScreenAd();
                }
            }, false);

        } else {
            // Reached with ads off or the gate on; with callbackFirst set and ads on, which here
            // means the gate is on, the user goes to login or the VIP screen and no close event is
            // posted, so the waiting screen does not proceed. Example: adEnabled false gives the
            // close event right away, whatever callbackFirst is.
            if (callbackFirst && AdConfig.adEnabled) {
                if (!UserManager.getInstance().isLoggedIn()) {
                    RegisterActivity.start(activity, true);
                } else {
                    activity.startActivity(new Intent(activity, VipActivity.class));
                }
            } else {
                postAdClosedEvent();
            }
        }
    }
}
