// A stand-in for the Pangle ad SDK's splash ad (no ad network): a blank view in the given container
// that reports shown once attached and closed when tapped.
package com.bytedance.sdk.openadsdk;

import android.view.View;
import android.view.ViewGroup;

public class CSJSplashAd {
    private SplashAdListener listener;

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    public void showSplashView(ViewGroup container) {
        View view = TTAdNative.blankAdView(container.getContext(), "广告 · 点击关闭");
        view.setOnClickListener(v -> {
            container.removeView(view);
            if (listener != null) listener.onSplashAdClose(this, 1);
        });
        container.removeAllViews();
        container.addView(view, new ViewGroup.LayoutParams(-1, -1));
        view.post(() -> {
            if (listener != null) listener.onSplashAdShow(this);
        });
    }
}
