/*
 * Robolectric tests, one per editor job: playback, crop, trim, append, stickers, text, undo/redo
 * and export. Each runs on a 320x240, 3-second ffmpeg clip made before the test and closes the
 * screen after it. A job's result is checked by reading the editor's private current path by
 * reflection and probing that file's size and duration. View state, toasts and LitePal rows are
 * also checked.
 */
package com.pelvalix.record.ing.editor;

import static com.pelvalix.record.ing.editor.Editor.*;
import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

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

import org.junit.*;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** The editor's jobs, one test each, on videos made with ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {
    /**
     * Recreated before every test; the same file name is overwritten each time.
     */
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

    /**
     * Reads the private path of the video the editor now shows. It changes after a finished crop,
     * trim or append and changes back on undo. EditorRulesTest imports it as well.
     */
    static String current(BeautifyActivity activity) {
        return ReflectionHelpers.getField(activity, "currentVideoPath");
    }

    @Test
    public void playsWithStripTimeAndVolume() throws Exception {
        BeautifyActivity activity = open(source, -1, true);
        NiceVideoFilterPlayer player = activity.findViewById(R.id.videoFilterPlayer);
        assertTrue(player.isPlaying());
        LinearLayout strip = activity.findViewById(R.id.llBeautifyFrame);
        await(() -> strip.getChildCount() == 2);
        // For a 3-second clip the strip holds two frames. They are labelled 00:01 and 00:02, from
        // i + 1 for i = 0 and 1.
        for (int i = 0; i < 2; i++) assertEquals("00:0" + (i + 1), find(strip.getChildAt(i), TextView.class).getText().toString());
        View clip = activity.findViewById(R.id.flBeautify);
        // 320/240 gives about 1.333. The 0.02 tolerance covers integer rounding of the layout
        // width and height.
        assertEquals(4f / 3, clip.getLayoutParams().width * 1f / clip.getLayoutParams().height, 0.02);
        click(activity, R.id.ibPlay);
        assertFalse(player.isPlaying());
        assertTrue(text(activity, R.id.tvTime).endsWith("/00:03"));
        player.setVolume(5);
        // The first tap mutes to 0 and the second restores the volume set before, 5, rather than a
        // default.
        click(activity, R.id.ibVolume);
        assertEquals(0, player.getVolume());
        click(activity, R.id.ibVolume);
        assertEquals(5, player.getVolume());
    }

    @Test
    public void cropsToTheChosenRectangleWithUndoAndRedo() throws Exception {
        // Code 2 (the 裁剪 tool) opens the editor on the crop panel with its frame shown.
        BeautifyActivity activity = open(source, 2, true);
        View crop = activity.findViewById(R.id.cropView);
        assertEquals(View.VISIBLE, crop.getVisibility());
        // The crop window's edges are static, shared coordinates. Left at 1/4 and right at 3/4 of
        // the width, with top 0 and bottom at half the height, select a 160x120 region of the
        // 320x240 video.
        Edge.LEFT.setCoordinate(crop.getWidth() / 4f);
        Edge.RIGHT.setCoordinate(crop.getWidth() * 3 / 4f);
        Edge.TOP.setCoordinate(0);
        Edge.BOTTOM.setCoordinate(crop.getHeight() / 2f);
        click(activity, R.id.ibCutConfirm);
        NiceVideoFilterPlayer player = activity.findViewById(R.id.videoFilterPlayer);
        // Waits until the player has loaded a file whose width is no longer 320, meaning the
        // cropped output.
        await(() -> player.getVideoWidth() != 320);
        String cropped = current(activity);
        assertArrayEquals(new int[]{160, 120}, Arrays.copyOf(probe(cropped), 2));
        click(activity, R.id.ibBack);
        assertEquals(source, current(activity));
        // The crop was the only history entry, so after one undo there is nothing left to undo.
        assertFalse(activity.findViewById(R.id.ibBack).isEnabled());
        click(activity, R.id.ibReback);
        // Redo restores the very same cropped path, not a new file.
        assertEquals(cropped, current(activity));
    }

    @Test
    public void trimsBetweenTheHandlesKeptInsideTheClip() throws Exception {
        String longer = video("b.mp4", "160x120", 4);
        BeautifyActivity activity = open(longer, 1, true);
        VideoCropSeekBar bar = activity.findViewById(R.id.video_crop_seek_bar);
        // The handle position is a fraction of the bar. 1.5 lies past the end and is expected to
        // clamp, so the right value stays at about 4000 ms.
        bar.moveHandle(false, 1.5f);
        assertEquals(4000, bar.getRightSlideSecond(), 50);
        // Left is moved to the end and right to the start, which would cross the handles; the
        // right value must stay above the left.
        bar.moveHandle(true, 1f);
        bar.moveHandle(false, 0f);
        assertTrue(bar.getRightSlideSecond() > bar.getLeftSlideSecond());
        // On a 4 s clip, 0.25 and 0.75 mean 1 s and 3 s, so the result should last 2000 ms within
        // 200.
        bar.moveHandle(true, 0.25f);
        bar.moveHandle(false, 0.75f);
        assertEquals("00:01", text(activity, R.id.tv_start_time));
        assertEquals("00:03", text(activity, R.id.tv_end_time));
        click(activity, R.id.ib_confirm);
        await(() -> !current(activity).equals(longer));
        assertEquals(2000, probe(current(activity))[2], 200);
        // The trim panel is hidden with INVISIBLE, not GONE, once the trim is done.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.flAppend).getVisibility());
    }

    @Test
    public void appendsAPickedVideo() throws Exception {
        BeautifyActivity activity = open(source, 5, true);
        // Confirming before anything is picked only shows the add-a-video tip.
        click(activity, R.id.ib_confirm);
        assertEquals("请先添加视频~", ShadowToast.getTextOfLatestToast());
        // A 1 s clip 320 px tall joins the 3 s source that is 240 px tall. The output takes the
        // taller clip's 120x320 size and lasts about 4000 ms.
        pick(activity, video("tall.mp4", "120x320", 1));
        // The delete button appears only once the picked clip is loaded, so confirming before then
        // would be too early.
        await(() -> activity.findViewById(R.id.ib_del).getVisibility() == View.VISIBLE);
        click(activity, R.id.ib_confirm);
        assertNotEquals(source, current(activity));
        assertArrayEquals(new int[]{120, 320}, Arrays.copyOf(probe(current(activity)), 2));
        assertEquals(4000, probe(current(activity))[2], 300);
    }

    @Test
    public void addsAndCommitsStickers() throws Exception {
        BeautifyActivity activity = open(source, 4, true);
        StickerView stickers = activity.findViewById(R.id.stickerView);
        // The first sticker becomes current and adds a history entry, which enables undo.
        tapItem(activity, R.id.recyclerSticker, 0);
        assertNotNull(stickers.getCurrentSticker());
        assertTrue(activity.findViewById(R.id.ibBack).isEnabled());
        click(activity, R.id.ibStickerConfirm);
        // Confirming draws the stickers into a bitmap that becomes the mask view's background.
        assertTrue(activity.findViewById(R.id.vMask).getBackground() instanceof BitmapDrawable);
        assertTrue(stickers.r());
    }

    @Test
    public void addsTextInColourTypefaceAndOpacity() throws Exception {
        BeautifyActivity activity = open(source, 3, true);
        ((SeekBar) activity.findViewById(R.id.sbOpacity)).setProgress(50);
        // Opacity progress 50 is shown as 155, and the sticker keeps 155. EditorRulesTest shows
        // that progress 0 reads 55.
        assertEquals("155", text(activity, R.id.tvOpacityV));
        tapItem(activity, R.id.recyclerColor, 3);
        // Empty text is refused with a toast and adds no sticker, so the following "Hi" becomes
        // the current sticker.
        addText(activity, "");
        assertEquals("请输入文字", ShadowToast.getTextOfLatestToast());
        addText(activity, "Hi");
        e_2 sticker = (e_2) ((StickerView) activity.findViewById(R.id.stickerView)).getCurrentSticker();
        assertEquals("Hi", sticker.s());
        assertEquals(155, sticker.r());
        ColorAdapter colors = (ColorAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerColor)).getAdapter();
        // The sticker must carry the colour at adapter position 3, the one tapped before the text
        // was added.
        assertEquals(colors.getItem(3).intValue(), sticker.t());
        click(activity, R.id.rb_text);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recyclerTypeface).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recyclerColor).getVisibility());
        RecyclerView fonts = activity.findViewById(R.id.recyclerTypeface);
        // The typeface list fills asynchronously, so the test waits for its 3 items.
        await(() -> fonts.getAdapter().getItemCount() == 3);
    }

    @Test
    public void undoAndRedoWalkStickerAndTextEntries() throws Exception {
        BeautifyActivity activity = open(source, 3, true);
        View undo = activity.findViewById(R.id.ibBack), redo = activity.findViewById(R.id.ibReback);
        StickerView stickers = activity.findViewById(R.id.stickerView);
        tapItem(activity, R.id.recyclerSticker, 0);
        // One sticker and then one text make two history entries. Each undo below takes away the
        // latest, and each redo puts back the oldest one removed.
        addText(activity, "A");
        click(activity, R.id.ibBack);
        assertFalse(stickers.getCurrentSticker() instanceof e_2);
        assertTrue(undo.isEnabled() && redo.isEnabled());
        click(activity, R.id.ibBack);
        assertTrue(stickers.r());
        assertFalse(undo.isEnabled());
        click(activity, R.id.ibReback);
        assertFalse(stickers.r());
        assertTrue(redo.isEnabled());
        click(activity, R.id.ibReback);
        // The second redo rebuilds the text sticker with "A". That ends the history, so redo is
        // disabled while undo stays enabled.
        assertEquals("A", ((e_2) stickers.getCurrentSticker()).s());
        assertFalse(redo.isEnabled());
        assertTrue(undo.isEnabled());
    }

    @Test
    public void exportsWithTheStickerLayer() throws Exception {
        BeautifyActivity activity = open(source, 4, true);
        click(activity, R.id.top_bar_right_text);
        View tip = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // With nothing changed, export shows only the no-changes dialog and writes no file.
        assertEquals("未修改视频，无需导出", find(tip, TextView.class).getText().toString());
        tapItem(activity, R.id.recyclerSticker, 2);
        click(activity, R.id.ibStickerConfirm);
        click(activity, R.id.top_bar_right_text);
        await(activity::isFinishing);
        assertEquals("导出成功", ShadowToast.getTextOfLatestToast());
        // videoType "1" marks edited videos; the home recorder saves its videos with "0".
        List<RecordModel> records = LitePal.where("videoType = ?", "1").find(RecordModel.class);
        String out = records.get(0).getVideoPath();
        assertTrue(out.startsWith(App.getInstance().getVideoPath()));
        assertArrayEquals(new int[]{320, 240}, Arrays.copyOf(probe(out), 2));
        // The sticker is drawn into the output pixels, so the first frame differs from the source
        // even though the size stays 320x240.
        assertFalse(Arrays.equals(frame(source), frame(out)));
    }
}
