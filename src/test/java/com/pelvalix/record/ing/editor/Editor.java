/*
 * Helpers shared by the editor tests. They make test videos by running ffmpeg as a separate
 * process and read a video's width, height and duration through MediaMetadataRetriever. They open
 * BeautifyActivity with an intent and wait until its player has loaded the video, then drive
 * clicks, list taps, picker results and the text dialog, advancing the main looper after each
 * step. open() stores the one shared `opened` controller and tearDown() destroys it, so each test
 * must call setUp, then open, then tearDown.
 */
package com.pelvalix.record.ing.editor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.*;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.doris.media.picker.activity.PickerActivity;
import com.doris.media.picker.model.MediaModel;
import com.pelvalix.record.ing.App;
import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.activity.BeautifyActivity;
import com.pelvalix.record.ing.ad.AdConfig;
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

/** Shared steps of the editor tests: videos made with ffmpeg, the screen. */
class Editor {
    /**
     * Holds the controller of the last screen open() built. tearDown() reads it, and a test can
     * fetch it by reflection to recreate the screen. Only one controller is kept, so opening a
     * second screen without tearDown() leaves the first one alive.
     */
    private static ActivityController<BeautifyActivity> opened;

    /** Width, height and duration (ms) of a video, as the device's media decoder reads them. */
    static int[] probe(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, MediaMetadataRetriever.METADATA_KEY_DURATION};
        int[] info = new int[3];
        // The result order is width, height, duration in ms. If a key has no value,
        // extractMetadata returns null and parseInt throws NumberFormatException.
        for (int i = 0; i < 3; i++) info[i] = Integer.parseInt(retriever.extractMetadata(keys[i]));
        return info;
    }

    static String run(String... command) {
        try {
            // Stderr is merged into stdout, so one read drains the process and it cannot block on
            // a full error pipe. A nonzero exit returns "", and any start or wait failure, such as
            // ffmpeg missing, becomes an AssertionError.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            process.getInputStream().transferTo(out);
            return process.waitFor() == 0 ? out.toString() : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A test-pattern video in the app's files folder. */
    static String video(String name, String size, int seconds) {
        String path = new File(App.getInstance().getExternalFilesDir(null), name).getAbsolutePath();
        // The testsrc pattern is made at 10 fps, so 3 seconds gives 30 frames. -y overwrites a
        // file of the same name left by an earlier test. The exit status is not checked here, so a
        // failed encode only shows up later, when the file is probed.
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=10", "-t", "" + seconds, "-pix_fmt", "yuv420p", path);
        return path;
    }

    /** The first frame as RGB bytes. */
    static byte[] frame(String path) {
        // Writes the first decoded frame to stdout as rgb24. Tests only compare these results
        // between two videos, to see whether the pixels changed.
        return run("ffmpeg", "-v", "error", "-i", path, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").getBytes();
    }

    static void setUp() {
        // These flags are static, so they stay off for any later test in the same JVM unless a
        // test sets them back.
        AdConfig.adEnabled = false;
        AdConfig.vipGateEnabled = false;
        App app = App.getInstance();
        // Marks all-files storage access as allowed through app-ops for the app's own uid and
        // package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** Closes the screen, so that it takes no more of the app-wide ad events. */
    static void tearDown() {
        // Does nothing when no screen was opened or it is already destroyed. `opened` is not
        // cleared, so a second call is also a no-op.
        if (opened != null && !opened.get().isDestroyed()) opened.pause().stop().destroy();
    }

    static BeautifyActivity open(String path, int code, boolean addNew) throws InterruptedException {
        // "code" selects the panel the editor opens on. The tests use -1 for none, 1 for trim, 2
        // for crop, 3 for text, 4 for stickers and 5 for append. With "is_add_new" false, export
        // hands its path back as the activity result.
        Intent intent = new Intent(App.getInstance(), BeautifyActivity.class).putExtra("code", code).putExtra("is_add_new", addNew)
                .putExtra("MediaModel1", new MediaModel(path, new File(path).getName(), 0, 0));
        opened = Robolectric.buildActivity(BeautifyActivity.class, intent).setup();
        NiceVideoFilterPlayer player = opened.get().findViewById(R.id.videoFilterPlayer);
        // A width above 0 means the player has parsed the file, so every test starts with the
        // video loaded.
        await(() -> player.getVideoWidth() > 0);
        return opened.get();
    }

    static void idle() {
        // Moves the main looper's fake clock 300 ms ahead and runs every task posted or delayed
        // into that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // The limit is 20 s of real time, because the work runs off the main thread. Each round
        // sleeps 20 ms of real time and then advances the fake clock 50 ms, so callbacks posted
        // back to the main thread get to run. The closing idle() lets the UI updates that follow
        // completion land.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps an item of a list. */
    static void tapItem(Activity activity, int list, int position) {
        RecyclerView recycler = activity.findViewById(list);
        // The list is measured at exactly 1000 px wide with an unspecified height (spec 0) and
        // then laid out. This makes the adapter bind its view holders; otherwise
        // findViewHolderForAdapterPosition returns null and the click throws.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
        recycler.layout(0, 0, 1000, recycler.getMeasuredHeight());
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Taps 添加 on the append panel and answers the picker with the video. */
    static void pick(Activity activity, String path) {
        click(activity, R.id.ib_add_more);
        ArrayList<MediaModel> picked = new ArrayList<>();
        picked.add(new MediaModel(path, new File(path).getName(), 0, 0));
        // Takes the intent the screen started for a result and answers it with RESULT_OK and a
        // one-item list under PickerActivity.DATA, in place of the picker.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(PickerActivity.DATA, picked));
    }

    /** Adds a text sticker through + and the input dialog. */
    static void addText(Activity activity, String text) {
        click(activity, R.id.ibAddText);
        // Uses the newest dialog: the first EditText in its tree gets the text and the first
        // Button is pressed. An empty string therefore reaches the screen's empty-input check.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(dialog, EditText.class).setText(text);
        find(dialog, Button.class).performClick();
        idle();
    }

    /** The first view of the type under view. */
    static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first in pre-order, the view itself and then its children by index, so
        // the earliest match wins. Returns null when nothing matches.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
