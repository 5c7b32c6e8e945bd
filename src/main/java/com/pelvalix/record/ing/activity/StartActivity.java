/*
 * Gates app start on the privacy dialog, then hands over to LauncherActivity and closes itself.
 */
package com.pelvalix.record.ing.activity;

import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.base.BaseActivity;
import com.pelvalix.record.ing.view.PrivacyDialog;

import kotlin.Pair;
import org.jetbrains.anko.internals.AnkoInternals;

public final class StartActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_start;
    }

    @Override
    protected void init() {
        // When showPrivacy returns true the listener decides: accepting opens LauncherActivity,
        // declining only finishes. When it returns false the launcher opens at once.
        if (!PrivacyDialog.showPrivacy(this, new PrivacyDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                AnkoInternals.internalStartActivity(StartActivity.this, LauncherActivity.class, new Pair[0]);
                StartActivity.this.finish();
            }

            @Override
            public void onNegtiveClick() {
                StartActivity.this.finish();
            }
        })) {
            AnkoInternals.internalStartActivity(this, LauncherActivity.class, new Pair[0]);
            finish();
        }
    }
}
