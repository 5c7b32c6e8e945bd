package com.pelvalix.record.ing.loginAndVip.ui;

import android.content.Intent;
import android.view.View;

import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.activity.PrivacyActivity;
import com.pelvalix.record.ing.base.BaseActivity;
import com.pelvalix.record.ing.manager.UserManager;

import billing.BillingStandIn;

/**
 * The membership page: buying goes through billing; an unpaid purchase shows the failure and leaves
 * the user without VIP.
 */
public final class VipActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.login_vip;
    }

    @Override
    protected void init() {
        findViewById(R.id.vip_back).setOnClickListener(v -> finish());
        findViewById(R.id.vip_buy).setOnClickListener(this::buy);
        findViewById(R.id.vip_notice).setOnClickListener(v -> PrivacyActivity.start(this, 2));
        findViewById(R.id.vip_feedback).setOnClickListener(v -> startActivity(new Intent(this, VipFeedbackActivity.class)));
    }

    private void buy(View v) {
        // A user who is not logged in goes to registration; the purchase starts only when logged
        // in.
        if (!UserManager.getInstance().isLoggedIn()) {
            RegisterActivity.start(this, true);
        } else if (BillingStandIn.pay(this, "vip")) {
            // The payment is recorded on the server; reloading the user picks up the membership.
            UserManager.getInstance().refreshUser();
            finish();
        } else {
            // The tip is anchored to the buy button; the user stays without VIP and can try again.
            showErrorTip(v, "支付未完成，未开通会员");
        }
    }
}
