package com.pelvalix.record.ing.editor;

import static com.pelvalix.record.ing.editor.Editor.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.edmodo.cropper.cropwindow.edge.Edge;
import com.marvhong.videoeffect.stickers.StickerView;
import com.marvhong.videoeffect.stickers.e_2;
import com.pelvalix.record.ing.App;
import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.activity.BeautifyActivity;
import com.pelvalix.record.ing.adapter.ColorAdapter;
import com.pelvalix.record.ing.entity.RecordModel;
import com.pelvalix.record.ing.view.VideoCropSeekBar;
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** The editor's jobs, one test each, on videos made with ffmpeg. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Editor.Player.class, Editor.Retriever.class})
public class EditorJobsTest {
    private String source;

    @Before
    public void before() {
        setUp();
        source = video("a.mp4", "320x240", 3);
    }

    @After
    public void after() {
        tearDown();
    }

    @Test
    public void playsWithStripTimeAndVolume() throws Exception {
        BeautifyActivity activity = open(source, -1, true);
        NiceVideoFilterPlayer player = activity.findViewById(R.id.videoFilterPlayer);
        assertTrue(player.isPlaying());
        LinearLayout strip = activity.findViewById(R.id.llBeautifyFrame);
        await(() -> strip.getChildCount() == 2);
        assertEquals("00:01", ((TextView) strip.getChildAt(0).findViewById(R.id.tvItem)).getText().toString());
        assertEquals("00:02", ((TextView) strip.getChildAt(1).findViewById(R.id.tvItem)).getText().toString());
        // state 8 fits the clip container to 4:3
        View clip = activity.findViewById(R.id.flBeautify);
        assertEquals(4f / 3, clip.getLayoutParams().width * 1f / clip.getLayoutParams().height, 0.02);
        click(activity, R.id.ibPlay);
        assertFalse(player.isPlaying());
        assertTrue(((TextView) activity.findViewById(R.id.tvTime)).getText().toString().endsWith("/00:03"));
        player.setVolume(5);
        click(activity, R.id.ibVolume);
        assertEquals(0, player.getVolume());
        click(activity, R.id.ibVolume);
        assertEquals(5, player.getVolume());
    }

    @Test
    public void cropsToTheChosenRectangle() throws Exception {
        BeautifyActivity activity = open(source, -1, true);
        click(activity, R.id.tvCut);
        View crop = activity.findViewById(R.id.cropView);
        Edge.LEFT.setCoordinate(crop.getWidth() / 4f);
        Edge.RIGHT.setCoordinate(crop.getWidth() * 3 / 4f);
        Edge.TOP.setCoordinate(0);
        Edge.BOTTOM.setCoordinate(crop.getHeight() / 2f);
        click(activity, R.id.ibCutConfirm);
        NiceVideoFilterPlayer player = activity.findViewById(R.id.videoFilterPlayer);
        await(() -> player.getVideoWidth() != 320);
        assertArrayEquals(new int[]{160, 120}, java.util.Arrays.copyOf(probe(current(activity)), 2));
        assertTrue(activity.findViewById(R.id.ibBack).isEnabled());
    }

    @Test
    public void trimsBetweenTheHandles() throws Exception {
        String longer = video("b.mp4", "160x120", 4);
        BeautifyActivity activity = open(longer, 1, true);
        idle();
        VideoCropSeekBar bar = activity.findViewById(R.id.video_crop_seek_bar);
        bar.moveHandle(true, 0.25f);
        bar.moveHandle(false, 0.75f);
        assertEquals("00:01", ((TextView) activity.findViewById(R.id.tv_start_time)).getText().toString());
        assertEquals("00:03", ((TextView) activity.findViewById(R.id.tv_end_time)).getText().toString());
        activity.findViewById(R.id.ib_confirm).performClick();
        await(() -> !current(activity).equals(longer));
        assertEquals(2000, probe(current(activity))[2], 200);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.flAppend).getVisibility());
    }

    @Test
    public void appendsAPickedVideo() throws Exception {
        BeautifyActivity activity = open(source, 5, true);
        idle();
        activity.findViewById(R.id.ib_confirm).performClick();
        assertEquals("请先添加视频~", ShadowToast.getTextOfLatestToast());
        String tall = Editor.pick(activity, video("tall.mp4", "120x320", 1));
        ImageButton delete = activity.findViewById(R.id.ib_del);
        await(() -> delete.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.ib_confirm).performClick();
        idle();
        String merged = current(activity);
        assertNotEquals(source, merged);
        int[] info = probe(merged);
        assertEquals(120, info[0]);
        assertEquals(320, info[1]);
        assertEquals(4000, info[2], 300);
    }

    @Test
    public void addsAndCommitsStickers() throws Exception {
        BeautifyActivity activity = open(source, 4, true);
        StickerView stickers = activity.findViewById(R.id.stickerView);
        tapItem(activity.findViewById(R.id.recyclerSticker), 0);
        assertNotNull(stickers.getCurrentSticker());
        assertTrue(activity.findViewById(R.id.ibBack).isEnabled());
        click(activity, R.id.ibStickerConfirm);
        assertTrue(activity.findViewById(R.id.vMask).getBackground() instanceof BitmapDrawable);
        assertTrue(stickers.r());
    }

    @Test
    public void addsTextInColourTypefaceAndOpacity() throws Exception {
        BeautifyActivity activity = open(source, 3, true);
        SeekBar opacity = activity.findViewById(R.id.sbOpacity);
        opacity.setProgress(50);
        assertEquals("155", ((TextView) activity.findViewById(R.id.tvOpacityV)).getText().toString());
        tapItem(activity.findViewById(R.id.recyclerColor), 3);
        click(activity, R.id.ibAddText);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button ok = Editor.find(dialog.getWindow().getDecorView(), Button.class);
        ok.performClick();
        assertEquals("请输入文字", ShadowToast.getTextOfLatestToast());
        Editor.find(dialog.getWindow().getDecorView(), EditText.class).setText("Hi");
        ok.performClick();
        idle();
        e_2 text = (e_2) ((StickerView) activity.findViewById(R.id.stickerView)).getCurrentSticker();
        assertEquals("Hi", text.s());
        assertEquals(155, text.r());
        ColorAdapter colors = (ColorAdapter) ((androidx.recyclerview.widget.RecyclerView) activity.findViewById(R.id.recyclerColor)).getAdapter();
        assertEquals(colors.getItem(3).intValue(), text.t());
        activity.findViewById(R.id.rb_text).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recyclerTypeface).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recyclerColor).getVisibility());
    }

    @Test
    public void undoAndRedoWalkTheHistory() throws Exception {
        BeautifyActivity activity = open(source, 4, true);
        View undo = activity.findViewById(R.id.ibBack), redo = activity.findViewById(R.id.ibReback);
        StickerView stickers = activity.findViewById(R.id.stickerView);
        tapItem(activity.findViewById(R.id.recyclerSticker), 0);
        tapItem(activity.findViewById(R.id.recyclerSticker), 1);
        click(activity, R.id.ibBack);
        assertTrue(undo.isEnabled());
        assertTrue(redo.isEnabled());
        click(activity, R.id.ibBack);
        assertTrue(stickers.r());
        assertFalse(undo.isEnabled());
        click(activity, R.id.ibReback);
        assertFalse(stickers.r());
        assertTrue(redo.isEnabled());
        click(activity, R.id.ibReback);
        assertFalse(redo.isEnabled());
        assertTrue(undo.isEnabled());
    }

    @Test
    public void exportsWithTheStickerLayer() throws Exception {
        BeautifyActivity activity = open(source, 4, true);
        Button save = activity.findViewById(R.id.top_bar_right_text);
        save.performClick();
        await(() -> dialogText().contains("未修改视频，无需导出"));
        tapItem(activity.findViewById(R.id.recyclerSticker), 2);
        click(activity, R.id.ibStickerConfirm);
        save.performClick();
        await(activity::isFinishing);
        assertEquals("导出成功", ShadowToast.getTextOfLatestToast());
        List<RecordModel> records = LitePal.where("videoType = ?", "1").find(RecordModel.class);
        assertEquals(1, records.size());
        String out = records.get(0).getVideoPath();
        assertTrue(out.startsWith(App.getInstance().getVideoPath2()));
        assertArrayEquals(new int[]{320, 240}, java.util.Arrays.copyOf(probe(out), 2));
        assertFalse(java.util.Arrays.equals(frame(source), frame(out)));
    }

    static String current(BeautifyActivity activity) {
        return org.robolectric.util.ReflectionHelpers.getField(activity, "currentVideoPath");
    }
}
