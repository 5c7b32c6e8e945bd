// A stand-in for the Pangle ad SDK's full-screen video ad (no ad network): a blank full-screen page
// that reports shown when it appears and closed when tapped.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

public class TTFullScreenVideoAd {
    private FullScreenVideoAdInteractionListener listener;

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showFullScreenVideoAd(Activity activity) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setCancelable(false);
        View view = TTAdNative.blankAdView(activity, "广告 · 点击关闭");
        // Only onAdShow and onAdClose ever fire here; a real video also reports completion.
        view.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(view);
        dialog.setOnShowListener(d -> {
            if (listener != null) listener.onAdShow();
        });
        dialog.setOnDismissListener(d -> {
            if (listener != null) listener.onAdClose();
        });
        dialog.show();
    }
}
