/*
 * Runs the ad gate and the VIP page the way a user meets them, on the main screen and the VIP
 * page. It reuses the static helpers of AdGateRulesTest, so every test starts from the reset ad
 * and user state and all screens it opened are destroyed afterwards.
 */
package com.pelvalix.record.ing.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.ResourceIds;
import com.pelvalix.record.ing.activity.MainActivity;
import com.pelvalix.record.ing.activity.PrivacyActivity;
import com.pelvalix.record.ing.ad.BaseAdActivity;
import com.pelvalix.record.ing.loginAndVip.ui.VipActivity;
import com.pelvalix.record.ing.loginAndVip.ui.VipFeedbackActivity;
import com.pelvalix.record.ing.loginAndVip.ui.VipPromptDialog;
import com.pelvalix.record.ing.manager.UserManager;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The ad gate and the VIP page, as a user meets them. */
@RunWith(RobolectricTestRunner.class)
public class AdsJobsTest {
    @Before
    public void reset() {
        AdGateRulesTest.resetAds();
    }

    @After
    public void closeScreens() {
        AdGateRulesTest.closeAll();
    }

    @Test
    public void homeRecordButtonGoesOnOnlyAfterTheWatchedAdCloses() {
        // Permissions and an external dir are granted up front, so the record button comes down to
        // the ad gate.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ShadowEnvironment.addExternalDir("sdcard");
        MainActivity main = AdGateRulesTest.open(MainActivity.class);
        main.findViewById(ResourceIds.ib_record).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof VipPromptDialog);
        // The prompt offers the show-ad button to a guest.
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.showAd).getVisibility());

        prompt.findViewById(R.id.showAd).performClick();
        AdGateRulesTest.idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        // The ad is a dialog of its own and nothing of the gated action has shown yet.
        assertNotSame(prompt, ad);
        assertTrue(ad.isShowing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof QMUIDialog);

        AdGateRulesTest.tapAd(ad);
        assertFalse(ad.isShowing());
        // Closing the ad clears the stored asking screen.
        assertNull(BaseAdActivity.lastClassName);
        // the gated action went on: the recording asks whether to record sound
        assertTrue(ShadowDialog.getLatestDialog() instanceof QMUIDialog);
    }

    @Test
    public void vipPageBuyingIsUnpaidAndLinksToNoticeAndFeedback() {
        AdGateRulesTest.login(0);
        VipActivity page = AdGateRulesTest.open(VipActivity.class);
        page.findViewById(R.id.vip_buy).performClick();
        // Buying on the VIP page does not make the user VIP and does not close the page; a tip
        // dialog is shown instead.
        assertFalse(UserManager.getInstance().isVip());
        assertFalse(page.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof QMUITipDialog);

        page.findViewById(R.id.vip_notice).performClick();
        Intent notice = shadowOf(page).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), notice.getComponent().getClassName());
        // The notice opens PrivacyActivity with the type extra 2.
        assertEquals(2, notice.getIntExtra("type", -1));
        page.findViewById(R.id.vip_feedback).performClick();
        assertEquals(VipFeedbackActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
