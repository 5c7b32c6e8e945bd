package com.pelvalix.record.ing.works;

import static com.pelvalix.record.ing.works.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.doris.media.picker.model.MediaModel;
import com.doris.media.picker.widget.LoadingView;
import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.activity.BeautifyActivity;
import com.pelvalix.record.ing.activity.WorksActivity;
import com.pelvalix.record.ing.entity.RecordModel;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Jobs 6 and 7: my recordings / my works (WorksActivity) and its row actions. */
@RunWith(RobolectricTestRunner.class)
public class WorksActivityTest {
    WorksActivity page;

    @Before
    public void granted() {
        allFiles(true);
    }

    static void record(File file, int type) {
        RecordModel record = new RecordModel();
        record.setVideoPath(file.getAbsolutePath());
        record.setVideoType(type);
        record.save();
    }

    static List<RecordModel> records(int type) {
        return LitePal.where("videoType=?", String.valueOf(type)).find(RecordModel.class);
    }

    /** Opens the page as 首页 (no extra) or the 创作 studio button (key_words true) does, and waits for its list. */
    void open(Intent intent) throws Exception {
        page = Robolectric.buildActivity(WorksActivity.class, intent).setup().get();
        View loading = page.findViewById(R.id.loadingView);
        await(() -> loading.getVisibility() == View.GONE);
        Thread.sleep(200);
        await(() -> loading.getVisibility() == View.GONE);
    }

    RecyclerView list() {
        RecyclerView list = page.findViewById(R.id.recyclerWorks);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    View row(int position, int id) {
        return list().findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    String title() {
        return ((QMUITopBarLayout) page.findViewById(R.id.topBar)).getTopBar().getTitleView().getText().toString();
    }

    int emptyImage() {
        ImageView empty = page.findViewById(R.id.imgEmpty);
        return empty.getVisibility() == View.VISIBLE ? shadowOf(empty.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void recordingsListTheirVideosOnlyAndDropStaleRecords() throws Exception {
        File kept = video("20240101_120000_11111.mp4");
        record(kept, 0);
        record(video("work.mp4"), 1);
        record(new File(kept.getParent(), "gone.mp4"), 0);
        open(new Intent(app(), WorksActivity.class));

        assertEquals("我的录屏", title());
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals(kept.getName(), ((TextView) row(0, R.id.tv_item1)).getText().toString());
        assertEquals("时长：01:05", ((TextView) row(0, R.id.tv_item2)).getText().toString());
        assertEquals("大小：2.00KB", ((TextView) row(0, R.id.tv_item3)).getText().toString());
        await(() -> records(0).size() == 1);
        assertEquals(kept.getAbsolutePath(), records(0).get(0).getVideoPath());
        assertEquals(1, records(1).size());
    }

    @Test
    public void worksListOrShowTheirEmptyImage() throws Exception {
        open(new Intent(app(), WorksActivity.class).putExtra("key_words", true));
        assertEquals("我的作品", title());
        assertEquals(R.mipmap.icon_ept1, emptyImage());

        record(video("w1.mp4"), 1);
        page.finish();
        open(new Intent(app(), WorksActivity.class).putExtra("key_words", true));
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals(0, emptyImage());
    }

    @Test
    public void renameBranches() throws Exception {
        File file = video("clip.mp4");
        record(file, 0);
        open(new Intent(app(), WorksActivity.class));

        row(0, R.id.qib_item1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = find(dialog.getWindow().getDecorView(), EditText.class, null);
        assertEquals("clip", edit.getText().toString());
        edit.setText("");
        clickText(dialog.getWindow().getDecorView(), "确定");
        assertEquals("请输入新名称", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        edit.setText("clip");
        clickText(dialog.getWindow().getDecorView(), "确定");
        assertFalse(dialog.isShowing());
        assertTrue(file.exists());

        row(0, R.id.qib_item1).performClick();
        dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText("holiday");
        clickText(dialog.getWindow().getDecorView(), "确定");
        File renamed = new File(file.getParent(), "holiday.mp4");
        assertTrue(renamed.exists() && !file.exists());
        assertEquals("holiday.mp4", ((TextView) row(0, R.id.tv_item1)).getText().toString());
        assertEquals(renamed.getAbsolutePath(), records(0).get(0).getVideoPath());
    }

    @Test
    public void deleteRemovesFileRowAndRecord() throws Exception {
        File file = video("clip.mp4");
        record(file, 1);
        open(new Intent(app(), WorksActivity.class).putExtra("key_words", true));

        row(0, R.id.qib_item3).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        clickText(dialog.getWindow().getDecorView(), "取消");
        assertTrue(file.exists());
        row(0, R.id.qib_item3).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertNotNull(find(dialog.getWindow().getDecorView(), TextView.class, "确认删除此视频？"));
        clickText(dialog.getWindow().getDecorView(), "确定");
        assertFalse(file.exists());
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(R.mipmap.icon_ept1, emptyImage());
        await(() -> records(1).isEmpty());
    }

    @Test
    public void previewBeautifyAndOpenRows() throws Exception {
        File file = video("clip.mp4");
        record(file, 1);
        open(new Intent(app(), WorksActivity.class).putExtra("key_words", true));

        row(0, R.id.qiv2_item).performClick();
        Intent preview = last();
        assertEquals("com.doris.media.picker.activity.PreviewVideoActivity", preview.getComponent().getClassName());

        row(0, R.id.qib_item4).performClick();
        Intent view = last().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());

        row(0, R.id.qib_item2).performClick();
        Intent edit = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(BeautifyActivity.class.getName(), edit.getComponent().getClassName());
        assertFalse(edit.getBooleanExtra("is_add_new", true));
        assertEquals(file.getAbsolutePath(), edit.<MediaModel>getParcelableExtra("MediaModel1").getPath());
        File out = video("clip_edited.mp4");
        shadowOf(page).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("path", out.getAbsolutePath()));
        await(() -> list().getAdapter().getItemCount() == 1
                && ((TextView) row(0, R.id.tv_item1)).getText().toString().equals(out.getName()));
        assertEquals(out.getAbsolutePath(), records(1).get(0).getVideoPath());
    }

    @Test
    public void withoutStorageAccessThePermissionButtonAsksForIt() throws Exception {
        allFiles(false);
        record(video("clip.mp4"), 0);
        page = Robolectric.buildActivity(WorksActivity.class, new Intent(app(), WorksActivity.class)).setup().get();
        Button ask = ((LoadingView) page.findViewById(R.id.loadingView)).getPermissionBtn();
        assertEquals(View.VISIBLE, ask.getVisibility());
        assertEquals(0, ((RecyclerView) page.findViewById(R.id.recyclerWorks)).getAdapter().getItemCount());
        ask.performClick();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, last().getAction());
    }
}
