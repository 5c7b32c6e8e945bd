/*
 * Offers a non-VIP user a choice between buying a membership and watching an ad, and reports the
 * choice through VipPromptListener. show2 is the entry point: VIP users get onVip at once and
 * never see the dialog. onCreate builds the views, then binds the click handlers, and each button
 * dismisses the dialog.
 */
package com.pelvalix.record.ing.loginAndVip.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.ad.BaseAdActivity;
import com.pelvalix.record.ing.manager.UserManager;

public class VipPromptDialog extends Dialog {
    private ImageView buyButton; // 开通会员按钮

    private ImageView showAdButton; // 观看广告按钮
    private ImageView closeButton; // 关闭按钮

    /**
     * When true, the watch-ad button is hidden, leaving only buy and close.
     */
    private final boolean hideAd;

    /**
     * onShowAdClicked checks this for null; show2 calls onVip without a check.
     */
    public VipPromptListener listener;

    public VipPromptDialog(Context context, VipPromptListener listener, boolean hideAd) {
        super(context, R.style.CustomDialog);
        this.listener = listener;
        this.hideAd = hideAd;
    }

    // VIP users go straight to the listener; everyone else sees the dialog
    public static void show2(Context context, VipPromptListener listener, boolean hideAd) {
        if (UserManager.getInstance().isVip()) {
            listener.onVip();
        } else {
            new VipPromptDialog(context, listener, hideAd).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_dialog_vip);
        // Touching outside and the back key cannot close the dialog, so only its buttons dismiss
        // it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initViews();
        bindClickListeners();
    }

    private void initViews() {
        buyButton = findViewById(R.id.buy);
        showAdButton = findViewById(R.id.showAd);
        closeButton = findViewById(R.id.close);
        showAdButton.setVisibility(hideAd ? View.GONE : View.VISIBLE);

    }

    private void bindClickListeners() {
        showAdButton.setOnClickListener(this::onShowAdClicked);
        buyButton.setOnClickListener(this::onBuyClicked);
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void onShowAdClicked(View v) {
        if (listener != null) {
            listener.onWatchAd();
        }
        // The time is recorded when the ad button is chosen, whether or not a listener is set.
        BaseAdActivity.lastAdShowTime = System.currentTimeMillis();
        dismiss();
    }

    private void onBuyClicked(View v) {
        // Logged-in users open VipActivity; everyone else is sent to RegisterActivity.start with
        // true.
        if (UserManager.getInstance().isLoggedIn()) {
            getContext().startActivity(new Intent(getContext(), VipActivity.class));
        } else {
            RegisterActivity.start(getContext(), true);
        }
        dismiss();
    }

    private void onCloseClicked(View v) {
        dismiss();
    }
}
