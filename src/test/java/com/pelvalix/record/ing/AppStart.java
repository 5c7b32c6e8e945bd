/*
 * Drives the app's start under Robolectric with native graphics on a 360x640 dp xhdpi screen. It
 * starts the local AppServer, opens StartActivity, agrees to the privacy dialog and follows each
 * started intent. It goes through the launcher's splash to the main activity and its three tabs.
 * At each stop it prints the visible texts and saves a PNG of the window under target/screens. The
 * server is stopped in finally, so a failed step does not leave it running.
 */
package com.pelvalix.record.ing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelvalix.record.ing.activity.StartActivity;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.AppServer;

/**
 * The app's start command (README): runs App and StartActivity under Robolectric as the manifest joins them,
 * goes on through the screens that open, prints what each shows and saves it as a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private final File screens = new File("target/screens");

    @Test
    public void start() throws Exception {
        AppServer.start(0);
        try {
            Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            // Takes the most recent dialog shown during StartActivity's setup and agrees in it,
            // which lets the next activity start.
            Dialog privacy = ShadowDialog.getLatestDialog();
            show("1-privacy-dialog", privacy.getWindow().getDecorView());
            privacy.findViewById(R.id.btn_agree).performClick();

            Activity launcher = follow(start);
            FrameLayout splash = launcher.findViewById(R.id.splash_container);
            // Waits up to 150 idle rounds, about 15 s of looper time, for the splash to get
            // content; the screenshot is taken either way.
            for (int i = 0; i < 150 && splash.getChildCount() == 0; i++) {
                idle();
            }
            show("2-launcher-splash", launcher.getWindow().getDecorView());
            // Clicks the splash content only if some appeared, then waits the same way for the
            // launcher to start the next activity.
            if (splash.getChildCount() > 0) {
                splash.getChildAt(0).performClick();
            }
            for (int i = 0; i < 150 && shadowOf(launcher).peekNextStartedActivity() == null; i++) {
                idle();
            }

            Activity main = follow(launcher);
            QMUITabSegment tabs = main.findViewById(R.id.tab_segment);
            String[] names = {"3-main-home", "4-main-tools", "5-main-mine"};
            for (int i = 0; i < names.length; i++) {
                // Selects tabs 0, 1 and 2 in turn, idling so each tab's content is laid out before
                // its screenshot.
                tabs.selectTab(i);
                idle();
                show(names[i], main.getWindow().getDecorView());
            }
        } finally {
            AppServer.stop();
        }
    }

    private Activity follow(Activity from) {
        // Consumes the next started intent and builds its activity with that same intent; setup
        // runs it through create, start and resume.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity next = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        idle();
        return next;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper while requests answer on their own threads. */
    private static void idle() {
        // The paused main looper runs only when advanced, so this moves it 100 ms and then sleeps
        // briefly in real time to let network replies on other threads arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void show(String name, View root) throws Exception {
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== " + name + ":" + texts);
        screens.mkdirs();
        // A view not yet laid out has size 0, and createBitmap rejects zero sizes, so 1x1 is the
        // floor.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty texts are printed, each as " [text]", in depth-first order of the view
        // tree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
