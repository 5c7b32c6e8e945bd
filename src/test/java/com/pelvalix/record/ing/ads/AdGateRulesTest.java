/*
 * Checks the ad gate of BaseAdActivity and BaseAdFragment through small test screens, plus the
 * main screen's banner, the VIP prompt, the VIP page and the personalised ads switch. The gate's
 * state lives in statics of AdConfig and BaseAdActivity and in the UserManager singleton, so
 * resetAds puts all of them back before each test. Screens are opened through open(), which
 * records each controller so closeAll can destroy them after the test. The static helpers here are
 * also used by AdsJobsTest.
 */
package com.pelvalix.record.ing.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.ResourceIds;
import com.pelvalix.record.ing.activity.MainActivity;
import com.pelvalix.record.ing.ad.AdConfig;
import com.pelvalix.record.ing.ad.AdSdkHelper;
import com.pelvalix.record.ing.ad.BaseAdActivity;
import com.pelvalix.record.ing.ad.BaseAdFragment;
import com.pelvalix.record.ing.ad.DislikeDialog;
import com.pelvalix.record.ing.loginAndVip.model.User;
import com.pelvalix.record.ing.loginAndVip.ui.RegisterActivity;
import com.pelvalix.record.ing.loginAndVip.ui.VipActivity;
import com.pelvalix.record.ing.loginAndVip.ui.VipPromptDialog;
import com.pelvalix.record.ing.manager.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The rules the ad gate, the banner and the VIP prompt rest on. */
@RunWith(RobolectricTestRunner.class)
public class AdGateRulesTest {

    /** A screen that asks the gate and counts how often it went on. */
    public static class Screen extends BaseAdActivity {
        /**
         * How many times the gate let this screen go on.
         */
        int proceeded;

        @Override
        protected int getLayoutId() {
            // A platform layout, so the screen needs no layout of its own.
            return android.R.layout.simple_list_item_1;
        }

        @Override
        protected void init() {
        }

        /**
         * Lets the tests call the protected gate.
         */
        void ask() {
            gateAndShowAd();
        }

        @Override
        protected void onAdProceed() {
            proceeded++;
        }
    }

    /**
     * A second screen class, so a closed ad can be checked against a screen of another class than
     * the one that asked.
     */
    public static class OtherScreen extends Screen {
    }

    /**
     * The fragment side of the gate, counting how often it was let through.
     */
    public static class Part extends BaseAdFragment {
        int passed;

        @Override
        protected int getLayoutId() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        protected void initViews() {
        }

        void ask() {
            showAdIfIntervalPassed();
        }

        @Override
        protected void onAdPassed() {
            passed++;
        }
    }

    /**
     * Ads on, VIP gate off, a 2 * 60 * 1000 = 120000 ms interval, no earlier ad shown or
     * requested, no asking class and no user; every test starts from this state.
     */
    static void resetAds() {
        AdConfig.adEnabled = true;
        AdConfig.vipGateEnabled = false;
        BaseAdActivity.adIntervalMillis = 2 * 60 * 1000;
        BaseAdActivity.lastAdShowTime = 0;
        BaseAdActivity.lastAdRequestTime = 0;
        BaseAdActivity.lastClassName = null;
        UserManager.getInstance().logout();
    }

    /**
     * Saves a user locally only, with no server involved; isVip 1 makes a VIP, 0 a normal user.
     */
    static void login(int isVip) {
        User user = new User();
        user.setUsername("u1");
        user.setIsVip(isVip);
        UserManager.getInstance().saveUser(user);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the first child of the ad dialog's content, then drains the looper so the close
     * handling and any gated action run before the caller checks.
     */
    static void tapAd(Dialog ad) {
        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        idle();
    }

    /** Screens opened by a test; destroyed after it, so no old screen hears later close events. */
    static final List<ActivityController<?>> opened = new ArrayList<>();

    static <T extends Activity> T open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        opened.add(controller);
        return controller.get();
    }

    @After
    public void closeScreens() {
        closeAll();
    }

    static void closeAll() {
        // Pause, stop and destroy in lifecycle order for each recorded screen, then forget them.
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        opened.clear();
    }

    /**
     * Class name of the next started screen, or null when none was started.
     */
    private static String next(Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Before
    public void reset() {
        resetAds();
    }

    @Test
    public void vipGateSendsGuestToRegisterOthersToVipPageAndLetsVipThrough() {
        // With the VIP gate on, a guest goes to register with isBuy set, a non-VIP to the VIP
        // page, and only a VIP goes on; the two earlier asks did not count.
        AdConfig.vipGateEnabled = true;
        Screen screen = open(Screen.class);
        screen.ask();
        Intent register = shadowOf(screen).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertTrue(register.getBooleanExtra("isBuy", false));

        login(0);
        screen.ask();
        assertEquals(VipActivity.class.getName(), next(screen));
        login(1);
        screen.ask();
        assertEquals(1, screen.proceeded);
    }

    @Test
    public void promptLetsVipThroughAtOnceAndItsButtonsDoNotProceed() {
        // A VIP goes on at once and no prompt is shown.
        login(1);
        Screen screen = open(Screen.class);
        screen.ask();
        assertEquals(1, screen.proceeded);
        assertFalse(ShadowDialog.getLatestDialog() instanceof VipPromptDialog);

        login(0);
        screen.ask();
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The prompt's buy button leads a logged-in user to the VIP page and, after logout, to
        // register.
        prompt.findViewById(R.id.buy).performClick();
        assertEquals(VipActivity.class.getName(), next(screen));
        UserManager.getInstance().logout();
        screen.ask();
        ShadowDialog.getLatestDialog().findViewById(R.id.buy).performClick();
        assertEquals(RegisterActivity.class.getName(), next(screen));

        screen.ask();
        prompt = ShadowDialog.getLatestDialog();
        // Closing the prompt dismisses it, starts no screen and does not go on, so proceeded is
        // still 1 from the VIP ask.
        prompt.findViewById(R.id.close).performClick();
        idle();
        assertFalse(prompt.isShowing());
        assertNull(next(screen));
        assertEquals(1, screen.proceeded);
    }

    @Test
    public void closedAdLetsOnlyTheAskingScreenGoOn() {
        Screen asking = open(Screen.class);
        OtherScreen other = open(OtherScreen.class);
        asking.ask();
        // The prompt's show-ad button opens the ad; the asking screen waits until the ad is tapped
        // away.
        ShadowDialog.getLatestDialog().findViewById(R.id.showAd).performClick();
        idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertEquals(0, asking.proceeded);
        tapAd(ad);
        assertEquals(1, asking.proceeded);
        // The other screen, open at the same time, is not let on by the ad that the first screen
        // asked for.
        assertEquals(0, other.proceeded);

        AdConfig.adEnabled = false; // no ads: the gate goes on at once
        other.ask();
        assertEquals(1, other.proceeded);
        assertEquals(1, asking.proceeded);
    }

    @Test
    public void intervalLimitsBannersAndLetsFragmentActionsThrough() {
        MainActivity first = open(MainActivity.class);
        idle();
        // The first main screen gets a banner; a second one opened within the interval gets none.
        assertEquals(1, ((ViewGroup) first.findViewById(ResourceIds.ad_container)).getChildCount());
        MainActivity second = open(MainActivity.class);
        idle();
        assertEquals(0, ((ViewGroup) second.findViewById(ResourceIds.ad_container)).getChildCount());

        Screen host = open(Screen.class);
        Part part = new Part();
        host.getSupportFragmentManager().beginTransaction().add(part, "part").commitNow();
        // The fragment meets the same prompt; it passes only once the watched ad is closed.
        part.ask();
        assertTrue(ShadowDialog.getLatestDialog() instanceof VipPromptDialog);
        assertEquals(0, part.passed);
        ShadowDialog.getLatestDialog().findViewById(R.id.showAd).performClick();
        idle();
        tapAd(ShadowDialog.getLatestDialog());
        assertEquals(1, part.passed);
        Dialog last = ShadowDialog.getLatestDialog();
        part.ask(); // inside the interval since the watched ad
        assertEquals(2, part.passed);
        // The latest dialog is still the one from before, so the second pass came without a prompt
        // or an ad.
        assertEquals(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void bannerCloseMarkListsReasonsFlattenedAndAChoiceRemovesTheBanner() {
        MainActivity main = open(MainActivity.class);
        idle();
        ViewGroup container = main.findViewById(ResourceIds.ad_container);
        ViewGroup banner = (ViewGroup) container.getChildAt(0);
        // The close mark is the banner's last child.
        banner.getChildAt(banner.getChildCount() - 1).performClick(); // the close mark
        DislikeDialog dialog = (DislikeDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lv_dislike_custom);
        StringBuilder names = new StringBuilder();
        // Each item is a FilterWord; the names are joined with a comma after each, so the expected
        // text ends in a comma.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(((com.bytedance.sdk.openadsdk.FilterWord) list.getAdapter().getItem(i)).getName()).append(',');
        }
        assertEquals("不感兴趣,屏蔽此广告,屏蔽此类广告,内容质量差,", names.toString());
        // Choosing the item at position 1 removes the banner from its container and closes the
        // dialog.
        list.performItemClick(null, 1, 1);
        assertEquals(0, container.getChildCount());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void vipPageSendsGuestToRegisterAndUnpaidBuyKeepsTheUserAsHeWas() {
        VipActivity page = open(VipActivity.class);
        // A guest pressing buy is sent to register with isBuy set.
        page.findViewById(R.id.vip_buy).performClick();
        Intent register = shadowOf(page).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertTrue(register.getBooleanExtra("isBuy", false));
        login(0);
        // A non-VIP pressing buy stays non-VIP and no screen is started.
        page.findViewById(R.id.vip_buy).performClick();
        assertFalse(UserManager.getInstance().isVip());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void personalisedAdsSettingPersistsAndReachesTheSdk() {
        // Each setting is read back and must show in the SDK's config data as "0" or "1".
        AdSdkHelper.setAdOpen(false);
        assertFalse(AdSdkHelper.isAdOpen());
        assertTrue(TTAdSdk.getAdConfig().getData().contains("\"value\":\"0\""));
        // Starting the SDK helper again keeps the stored "0", so the setting survives a restart.
        AdSdkHelper.init(null);
        assertTrue(TTAdSdk.getAdConfig().getData().contains("\"value\":\"0\""));
        AdSdkHelper.setAdOpen(true);
        assertTrue(AdSdkHelper.isAdOpen());
        assertTrue(TTAdSdk.getAdConfig().getData().contains("\"value\":\"1\""));
    }
}
