/*
 * Drives the app's start path end to end under Robolectric, against an AppServer started before
 * each test and stopped after it. StartActivity shows a privacy dialog. Agreeing finishes it and
 * starts LauncherActivity, which fills a splash container and then hands over to MainActivity and
 * its three tabs. follow passes each queued intent to a newly built activity. waitUntil turns the
 * main looper while replies arrive on other threads.
 */
package com.pelvalix.record.ing.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.activity.LauncherActivity;
import com.pelvalix.record.ing.activity.MainActivity;
import com.pelvalix.record.ing.activity.StartActivity;
import com.pelvalix.record.ing.ad.AdConfig;
import com.pelvalix.record.ing.fragment.RecordHomeFragment;
import com.pelvalix.record.ing.fragment.ToolsFragment;
import com.pelvalix.record.ing.loginAndVip.ui.MineFragment;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.AppServer;

/** The start job: StartActivity, the privacy dialog, LauncherActivity with its config and splash, MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @Before
    public void setUp() throws Exception {
        // Serves the launcher's requests; tearDown stops it after every test.
        AppServer.start(0);
        // AdConfig is static: every test starts from the app's own defaults.
        AdConfig.setAppId("1");
        AdConfig.setFeedCodeId("");
        // withoutServerTheLauncherStillOpensMain expects the launcher to turn this on, so it must
        // start false.
        AdConfig.vipGateEnabled = false;
    }

    @After
    public void tearDown() {
        AppServer.stop();
    }

    @Test
    public void agreeingGoesThroughConfigAndSplashToMainWithThreeTabs() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_agree).performClick();
        // StartActivity finishes, and the launcher is reached only through the intent it left
        // queued.
        assertTrue(start.isFinishing());

        LauncherActivity launcher = follow(start, LauncherActivity.class);
        FrameLayout splash = launcher.findViewById(R.id.splash_container);
        // The splash child is added asynchronously, so this polls instead of idling once.
        waitUntil(() -> splash.getChildCount() > 0);
        // The launcher has replaced the empty feed code id set in setUp.
        assertEquals("887001001", AdConfig.getFeedCodeId());
        // Clicking the splash child is what moves the launcher on to MainActivity in this test.
        splash.getChildAt(0).performClick();

        MainActivity main = follow(launcher, MainActivity.class);
        QMUITabSegment tabs = main.findViewById(R.id.tab_segment);
        assertEquals(3, tabs.getTabCount());
        assertEquals("首页", tabs.getTab(0).getText().toString());
        assertEquals("创作", tabs.getTab(1).getText().toString());
        assertEquals("我的", tabs.getTab(2).getText().toString());
        ViewPager pager = main.findViewById(R.id.pager);
        // Three pages, each with one fragment of a different kind; the checks go by fragment type,
        // not by pager position.
        assertTrue(pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof RecordHomeFragment));
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ToolsFragment));
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MineFragment));
    }

    @Test
    public void decliningClosesTheAppAndAsksAgainNextTime() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_decline).performClick();
        assertTrue(start.isFinishing());
        // Declining starts no activity at all.
        assertNull(shadowOf(start).getNextStartedActivity());

        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(StartActivity.class).setup();
        // A new StartActivity shows the dialog again, so declining stored no consent.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void onceAgreedLaterStartsGoStraightToLauncher() {
        Robolectric.buildActivity(StartActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();

        int shown = ShadowDialog.getShownDialogs().size();
        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Agreement outlives the activity: no new dialog appears, and the new StartActivity
        // finishes straight into LauncherActivity.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(again.isFinishing());
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutServerTheLauncherStillOpensMain() {
        // Stopped before the launcher is built, so all of its requests fail.
        AppServer.stop();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // With the server unreachable, the vip gate is enabled, the reverse of the value setUp
        // gives it.
        assertTrue(AdConfig.vipGateEnabled);
    }

    /**
     * Takes the next intent that from started, checks its target, builds that activity with the
     * same intent, then idles the main looper so work posted during setup runs before the caller
     * looks.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> next) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(next, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper (in virtual time) while requests answer on their own threads. */
    private static void waitUntil(BooleanSupplier done) {
        // The 15 s limit is wall-clock time. The looper runs on Robolectric's virtual clock, so
        // idleFor moves it on 100 ms per round to let posted delays expire. The 10 ms sleep gives
        // background threads real time to answer.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
