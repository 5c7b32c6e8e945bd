/*
 * Tests the pages that manage saved videos and the tool tab that feeds the video editor, using
 * real LitePal records and real ffmpeg-made files in the app's video folder. Each test either
 * opens WorksActivity through open and works on its rows, or builds MainActivity through openTab
 * and taps tool buttons. click reads starts-for-result from MainActivity, while started and last
 * drain the application's queue, so tests call them right after the step they check. answer feeds
 * results back.
 */
package com.pelvalix.record.ing.works;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.doris.media.picker.activity.PickerActivity;
import com.doris.media.picker.activity.PreviewVideoActivity;
import com.doris.media.picker.model.MediaModel;
import com.doris.media.picker.model.MediaPickerParameter;
import com.doris.media.picker.widget.LoadingView;
import com.pelvalix.record.ing.App;
import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.activity.BeautifyActivity;
import com.pelvalix.record.ing.activity.MainActivity;
import com.pelvalix.record.ing.activity.WorksActivity;
import com.pelvalix.record.ing.entity.RecordModel;
import com.pelvalix.record.ing.fragment.ToolsFragment;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** WorksActivity (my recordings / my works and their row actions) and the 创作 tab as MainActivity holds it (permission, picker, editor). */
@RunWith(RobolectricTestRunner.class)
public class WorksJobsTest {
    /**
     * Set by open, or built inline by the permission test; main and tab are set by openTab.
     */
    WorksActivity page;
    MainActivity main;
    View tab;

    @Before
    public void granted() {
        // Storage is laid out before access is granted; tests that need no access turn it off
        // again.
        deviceStorage();
        allFiles(true);
    }

    /**
     * Type 0 rows appear in the recordings list and type 1 rows in the works list, as the first
     * two tests show.
     */
    static void record(File file, int type) {
        RecordModel record = new RecordModel();
        record.setVideoPath(file.getAbsolutePath());
        record.setVideoType(type);
        record.save();
    }

    /**
     * Without the extra the page lists recordings; with key_words true it lists works.
     */
    static Intent intent(boolean works) {
        Intent intent = new Intent(app(), WorksActivity.class);
        return works ? intent.putExtra("key_words", true) : intent;
    }

    /**
     * Returns the newest dialog; if the click shows none, an earlier dialog comes back instead.
     */
    Dialog tap(int id) {
        row(0, id).performClick();
        return ShadowDialog.getLatestDialog();
    }

    static List<RecordModel> records(int type) {
        // Polled through await wherever the page changes the table after the test's step has
        // returned.
        return LitePal.where("videoType=?", String.valueOf(type)).find(RecordModel.class);
    }

    /** Opens the page as 首页 (no extra) or the 创作 studio button (key_words true) does, and waits for its list. */
    void open(boolean works) throws Exception {
        page = Robolectric.buildActivity(WorksActivity.class, intent(works)).setup().get();
        View loading = page.findViewById(R.id.loadingView);
        // Waiting for GONE twice, with a pause in between, stops a view that was still hidden
        // before loading began from ending the wait early.
        await(() -> loading.getVisibility() == View.GONE);
        Thread.sleep(200);
        await(() -> loading.getVisibility() == View.GONE);
    }

    RecyclerView list() {
        // Laid out again on every call, so rows added or changed since the last call are bound
        // before lookup.
        return laidOut(page.findViewById(R.id.recyclerWorks));
    }

    View row(int position, int id) {
        // Throws NullPointerException when no view holder exists at that position, as in an empty
        // list.
        return list().findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    String title() {
        return ((QMUITopBarLayout) page.findViewById(R.id.topBar)).getTopBar().getTitleView().getText().toString();
    }

    int emptyImage() {
        ImageView empty = page.findViewById(R.id.imgEmpty);
        // 0 means the empty image is hidden; otherwise this is the drawable's resource id, which
        // the delete test compares with icon_ept1.
        return empty.getVisibility() == View.VISIBLE ? shadowOf(empty.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void recordingsListTheirVideosOnlyAndDropStaleRecords() throws Exception {
        File kept = video("20240101_120000_11111.mp4");
        record(kept, 0);
        record(video("work.mp4"), 1);
        // A type-0 record whose file is never made; the page drops it from both the list and the
        // table.
        record(new File(kept.getParent(), "gone.mp4"), 0);
        open(false);

        assertEquals("我的录屏", title());
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals(kept.getName(), text(row(0, R.id.tv_item1)));
        assertEquals("时长：01:05", text(row(0, R.id.tv_item2)));
        // The size is the byte length over 1024 with two decimals, so 2048 bytes shows as
        // 大小：2.00KB; the 65 s clip shows as 01:05.
        assertEquals(String.format("大小：%.2fKB", kept.length() / 1024.0), text(row(0, R.id.tv_item3)));
        // The stale record is removed after the list is shown, hence the polling; the type-1
        // record stays.
        await(() -> records(0).size() == 1);
        assertEquals(kept.getAbsolutePath(), records(0).get(0).getVideoPath());
        assertEquals(1, records(1).size());
    }

    @Test
    public void worksListTheirVideos() throws Exception {
        record(video("w1.mp4"), 1);
        record(video("r1.mp4"), 0);
        open(true);
        assertEquals("我的作品", title());
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("w1.mp4", text(row(0, R.id.tv_item1)));
        assertEquals(0, emptyImage());
    }

    @Test
    public void renameBranches() throws Exception {
        File file = video("clip.mp4");
        record(file, 0);
        open(false);

        // qib_item1 opens the rename dialog, whose field holds the file name without its .mp4
        // extension.
        Dialog dialog = tap(R.id.qib_item1);
        EditText edit = find(decor(dialog), EditText.class, null);
        assertEquals("clip", edit.getText().toString());
        edit.setText("");
        clickText(decor(dialog), "确定");
        assertEquals("请输入新名称", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        edit.setText("clip");
        clickText(decor(dialog), "确定");
        // Entering the current name closes the dialog and leaves the file where it is.
        assertFalse(dialog.isShowing());
        assertTrue(file.exists());

        dialog = tap(R.id.qib_item1);
        find(decor(dialog), EditText.class, null).setText("holiday");
        clickText(decor(dialog), "确定");
        // The new name stays in the old folder with .mp4 appended; the file, the row text and the
        // stored path all follow it.
        File renamed = new File(file.getParent(), "holiday.mp4");
        assertTrue(renamed.exists() && !file.exists());
        assertEquals("holiday.mp4", text(row(0, R.id.tv_item1)));
        assertEquals(renamed.getAbsolutePath(), records(0).get(0).getVideoPath());
    }

    @Test
    public void deleteRemovesFileRowAndRecord() throws Exception {
        File file = video("clip.mp4");
        record(file, 1);
        open(true);

        clickText(decor(tap(R.id.qib_item3)), "取消");
        assertTrue(file.exists());
        Dialog dialog = tap(R.id.qib_item3);
        assertNotNull(find(decor(dialog), TextView.class, "确认删除此视频？"));
        clickText(decor(dialog), "确定");
        // Confirming removes the file and the row at once and shows the icon_ept1 image; the
        // record goes later, hence the await.
        assertFalse(file.exists());
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(R.mipmap.icon_ept1, emptyImage());
        await(() -> records(1).isEmpty());
    }

    @Test
    public void previewBeautifyAndOpenRows() throws Exception {
        File file = video("clip.mp4");
        record(file, 1);
        open(true);

        row(0, R.id.qiv2_item).performClick();
        assertEquals(PreviewVideoActivity.class.getName(), last().getComponent().getClassName());

        row(0, R.id.qib_item4).performClick();
        // qib_item4 starts an intent that carries an ACTION_VIEW intent in EXTRA_INTENT; its data
        // is a content URI, not a file path.
        Intent view = last().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());

        row(0, R.id.qib_item2).performClick();
        Intent edit = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(BeautifyActivity.class.getName(), edit.getComponent().getClassName());
        // qib_item2 opens the editor for a result on the existing video, not as a new one.
        assertFalse(edit.getBooleanExtra("is_add_new", true));
        assertEquals(file.getAbsolutePath(), edit.<MediaModel>getParcelableExtra("MediaModel1").getPath());
        File out = video("clip_edited.mp4");
        // The editor's "path" result replaces the row's video: one row remains, named after the
        // returned file, and the record's path is updated.
        shadowOf(page).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("path", out.getAbsolutePath()));
        await(() -> list().getAdapter().getItemCount() == 1
                && text(row(0, R.id.tv_item1)).equals(out.getName()));
        assertEquals(out.getAbsolutePath(), records(1).get(0).getVideoPath());
    }

    @Test
    public void withoutStorageAccessThePermissionButtonAsksForIt() throws Exception {
        // Access is off before the page is built, so the list stays empty and the loading view
        // shows its permission button instead.
        allFiles(false);
        record(video("clip.mp4"), 0);
        page = Robolectric.buildActivity(WorksActivity.class, intent(false)).setup().get();
        Button ask = ((LoadingView) page.findViewById(R.id.loadingView)).getPermissionBtn();
        assertEquals(View.VISIBLE, ask.getVisibility());
        assertEquals(0, ((RecyclerView) page.findViewById(R.id.recyclerWorks)).getAdapter().getItemCount());
        ask.performClick();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, last().getAction());
    }

    // ---- the 创作 tab ----

    static final int[] TOOLS = {R.id.ib_editor, R.id.ib_coach, R.id.ib_pip, R.id.ib_splice, R.id.ib_fast_slow};

    void openTab() {
        // Building MainActivity attaches the tab fragments; tab is the ToolsFragment's root view,
        // and stays null if no such fragment is attached.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ToolsFragment) tab = fragment.requireView();
        }
        // Drains the starts made while MainActivity came up, so later checks see only what the
        // tool taps cause.
        started();
    }

    /** Taps the button; returns the activity it started for a result, if any. */
    Intent click(int id) {
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
        // The empty loop above clears older start-for-result entries, so only this click's entries
        // are read.
        tab.findViewById(id).performClick();
        idle();
        // Entries with a negative request code are skipped. The first real result request is
        // returned, or null when the click made none.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            if (next.requestCode >= 0) return next.intent;
        }
        return null;
    }

    void answer(Intent request, int code, Intent data) {
        // Delivers the result to MainActivity and idles, so work posted from its result handling
        // runs before the caller checks.
        shadowOf(main).receiveResult(request, code, data);
        idle();
    }

    @Test
    public void toolAsksStorageThenPicksAVideoForTheEditor() throws Exception {
        openTab();
        allFiles(false);
        // With access off, the editor button asks for the settings screen and waits for its
        // result.
        Intent settings = click(R.id.ib_editor);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        allFiles(true);
        // Even a canceled settings result is enough once access is on: the tab goes on and starts
        // the picker.
        answer(settings, Activity.RESULT_CANCELED, null);
        Intent pick = started().get(0);
        assertEquals(PickerActivity.class.getName(), pick.getComponent().getClassName());

        // The file is made before the picker starts, so the picker's list can include it.
        File file = video("trip.mp4");
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, pick).setup().get();
        RecyclerView list = picker.findViewById(R.id.picker_list);
        await(() -> list.getAdapter().getItemCount() == 1);
        laidOut(list).findViewHolderForAdapterPosition(0).itemView.performClick();
        picker.findViewById(R.id.picker_done).performClick();
        // The picker's own result code and data are passed on unchanged.
        answer(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Intent editor = last();
        assertEquals(BeautifyActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), editor.<MediaModel>getParcelableExtra("MediaModel1").getPath());
        assertEquals(1, editor.getIntExtra("code", -1));
    }

    @Test
    public void eachToolReachesTheEditorWithItsCodeAndCancelDoesNothing() {
        openTab();
        allFiles(true);
        // Code k goes with TOOLS[k - 1]. The picker request carries k as its requestCode, and the
        // editor receives k as "code".
        for (int code = 1; code <= 5; code++) {
            Intent pick = click(TOOLS[code - 1]);
            MediaPickerParameter parameter = (MediaPickerParameter) pick.getSerializableExtra(PickerActivity.PARAMETER);
            assertTrue(parameter.video);
            assertEquals(code, parameter.requestCode);
            ArrayList<MediaModel> chosen = new ArrayList<>();
            // One chosen video is returned under PickerActivity.DATA; its path must reach the
            // editor as MediaModel1.
            chosen.add(new MediaModel("/sdcard/v" + code + ".mp4", "v.mp4", 1000, 10));
            answer(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(PickerActivity.DATA, chosen));
            // last drains the whole queue, so each round reads only what that round started.
            Intent editor = last();
            assertEquals(code, editor.getIntExtra("code", -1));
            assertEquals("/sdcard/v" + code + ".mp4", editor.<MediaModel>getParcelableExtra("MediaModel1").getPath());
        }
        // A canceled pick must start no editor; the loop below checks every start queued since the
        // last round.
        answer(click(R.id.ib_pip), Activity.RESULT_CANCELED, null);
        for (Intent intent : started()) assertNotEquals(BeautifyActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void studioOpensWorksWithoutAskingPermission() {
        openTab();
        allFiles(false);
        // Even with access off, the studio button starts nothing for a result and opens the page
        // in works mode.
        assertNull(click(R.id.ib_studio));
        Intent works = last();
        assertEquals(WorksActivity.class.getName(), works.getComponent().getClassName());
        assertTrue(works.getBooleanExtra("key_words", false));
    }

    @Test
    public void denialShowsRationaleThenIsRemembered() {
        openTab();
        allFiles(false);
        // Coach without access goes to settings; coming back with access still denied brings up
        // the rationale dialog.
        answer(click(R.id.ib_coach), Activity.RESULT_CANCELED, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(find(decor(dialog), android.widget.TextView.class, "未授予相关权限，功能无法正常使用，是否去授权？"));
        clickText(decor(dialog), "是");
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, last().getAction());

        // Once the user has been asked and refused, another tool only shows a toast and starts
        // nothing for a result.
        assertNull(click(R.id.ib_editor));
        assertEquals("相关权限被拒绝，该功能无法正常使用，请到设置界面开启权限", ShadowToast.getTextOfLatestToast());
    }

    // ---- shared steps ----

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs every task already due on the paused main looper, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // The 5 s limit is wall-clock time; idling before each check applies results that
        // background threads have posted.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }

    /** All-files access (MANAGE_EXTERNAL_STORAGE) on or off. */
    static void allFiles(boolean on) {
        // Sets the op's mode for this app's own uid and package; off uses MODE_ERRORED.
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app().getApplicationInfo().uid, app().getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** A small test-pattern video in the app's video folder, 65 s long, made with ffmpeg. */
    static File video(String name) throws Exception {
        // -y overwrites any file of the same name, and waitFor blocks until ffmpeg exits, so the
        // file is written before the caller saves a record for it.
        File file = new File(App.getInstance().getVideoPath(), name);
        new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=32x24:rate=1", "-t", "65",
                "-pix_fmt", "yuv420p", file.getAbsolutePath()).start().waitFor();
        return file;
    }

    /** The first view of the type (with the text, unless null) under view. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        // Searches depth-first, parent before children, so the first match in tree order wins.
        // Text is compared through a TextView cast, so a non-null text needs a TextView type.
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    static void clickText(View view, String text) {
        // Throws NullPointerException when no TextView shows exactly that text; idling lets posts
        // from the click handler run.
        find(view, TextView.class, text).performClick();
        idle();
    }

    /** The activities started since the last call (for a result or not), newest first. */
    static List<Intent> started() {
        List<Intent> all = new ArrayList<>();
        // Drains the application's queue, so a second call straight after returns an empty list.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) all.add(next);
        return all;
    }

    static RecyclerView laidOut(RecyclerView list) {
        // Measuring and laying out binds view holders for the rows that fit, and
        // findViewHolderForAdapterPosition needs those holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static View decor(Dialog dialog) {
        // The window's root view, so find searches the dialog's whole tree, buttons included.
        return dialog.getWindow().getDecorView();
    }

    static Intent last() {
        List<Intent> all = started();
        // Newest start since the last drain, or null; the rest of the queue is dropped too.
        return all.isEmpty() ? null : all.get(0);
    }

    /** Lays the device's storage out as on a phone: the public Movies folder inside the external storage. */
    static void deviceStorage() {
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getParentFile().toPath());
    }
}
