package com.pelvalix.record.ing.editor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.doris.media.picker.model.MediaModel;
import com.pelvalix.record.ing.App;
import com.pelvalix.record.ing.activity.BeautifyActivity;
import com.pelvalix.record.ing.ad.AdConfig;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared steps of the editor tests: videos made with ffmpeg, the media shadows fed from ffprobe, the screen. */
class Editor {
    private static final Map<String, int[]> probed = new HashMap<>();

    /** Width, height and duration (ms) of a video file, or null when ffprobe cannot read it. */
    static synchronized int[] probe(String path) {
        String key = path + new File(path).length();
        if (!probed.containsKey(key)) {
            String[] out = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                    "stream=width,height:format=duration", "-of", "csv=p=0", path).trim().split("\\s+");
            String[] size = out[0].split(",");
            probed.put(key, out.length < 2 ? null : new int[]{Integer.parseInt(size[0]), Integer.parseInt(size[1]), (int) (Double.parseDouble(out[1]) * 1000)});
        }
        return probed.get(key);
    }

    static String run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            process.getInputStream().transferTo(out);
            return process.waitFor() == 0 ? out.toString() : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A test-pattern video of the size and length, in the app's files folder. */
    static String video(String name, String size, int seconds) {
        String path = new File(App.getInstance().getExternalFilesDir(null), name).getAbsolutePath();
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=10", "-t", "" + seconds, "-pix_fmt", "yuv420p", path);
        return path;
    }

    /** The first frame as RGB bytes. */
    static byte[] frame(String path) {
        return run("ffmpeg", "-v", "error", "-i", path, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").getBytes();
    }

    static String path(DataSource source) {
        return Uri.parse(ReflectionHelpers.getField(source, "dataSource")).getPath();
    }

    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        @Implementation
        protected int getVideoWidth() {
            return probe(path(getDataSource()))[0];
        }

        @Implementation
        protected int getVideoHeight() {
            return probe(path(getDataSource()))[1];
        }
    }

    /** Metadata and one frame a second of the real file. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        @Override
        public void setDataSource(DataSource source) {
            int[] info = probe(path(source));
            if (info != null) {
                addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + info[0]);
                addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + info[1]);
                addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + info[2]);
                for (long s = 0; s * 1000 < info[2]; s++) addFrame(source, s * 1_000_000, Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888));
            }
            super.setDataSource(source);
        }
    }

    /** The device's media store, with no entries. */
    public static class MediaStore extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    static void setUp() {
        Robolectric.setupContentProvider(MediaStore.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(probe(path(source))[2], 200));
        AdConfig.adEnabled = false;
        AdConfig.vipGateEnabled = false;
        Context app = App.getInstance();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    private static ActivityController<BeautifyActivity> opened;

    /** Closes the screen, so it no longer takes the app-wide ad events. */
    static void tearDown() {
        if (opened != null && !opened.get().isDestroyed()) opened.pause().stop().destroy();
        opened = null;
    }

    static BeautifyActivity open(String path, int code, boolean addNew) throws InterruptedException {
        Intent intent = new Intent(App.getInstance(), BeautifyActivity.class)
                .putExtra("MediaModel1", new MediaModel(path, new File(path).getName(), 0, 0))
                .putExtra("code", code).putExtra("is_add_new", addNew);
        opened = Robolectric.buildActivity(BeautifyActivity.class, intent).setup();
        BeautifyActivity activity = opened.get();
        View player = activity.findViewById(com.pelvalix.record.ing.R.id.videoFilterPlayer);
        await(() -> ((com.xiao.nicevideoplayer.NiceVideoFilterPlayer) player).getVideoWidth() > 0);
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        idle();
    }

    static void click(Context activity, int id) {
        ((android.app.Activity) activity).findViewById(id).performClick();
        idle();
    }

    /** Taps the item of a list. */
    static void tapItem(View list, int position) {
        RecyclerView recycler = (RecyclerView) list;
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        recycler.layout(0, 0, 1000, recycler.getMeasuredHeight());
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Taps 添加 on the append panel and answers the picker with the video; returns its path. */
    static String pick(BeautifyActivity activity, String path) {
        activity.findViewById(com.pelvalix.record.ing.R.id.ib_add_more).performClick();
        idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        java.util.ArrayList<MediaModel> picked = new java.util.ArrayList<>();
        picked.add(new MediaModel(path, new File(path).getName(), 0, 0));
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(com.doris.media.picker.activity.PickerActivity.DATA, picked));
        return path;
    }

    /** The first view of the type under view. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Every text of the latest dialog (the tip dialogs). */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        if (dialog != null) texts(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}
