/*
 * Robolectric tests of the rules beneath the editor's jobs: which size a merge keeps, what a touch
 * selects, what back and export do, and what happens when a step fails. Each test works on a
 * 160x120, 2-second clip made before it, drives the screen through the Editor helpers and reads
 * the current path through EditorJobsTest.current. One test calls HistoryStack directly, with no
 * screen.
 */
package com.pelvalix.record.ing.editor;

import static com.pelvalix.record.ing.editor.Editor.*;
import static com.pelvalix.record.ing.editor.EditorJobsTest.current;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.edmodo.cropper.cropwindow.edge.Edge;
import com.pelvalix.record.ing.App;
import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.activity.BeautifyActivity;
import com.pelvalix.record.ing.adapter.ColorAdapter;
import com.pelvalix.record.ing.h.HistoryStack;
import com.pelvalix.record.ing.view.VideoCropSeekBar;
import com.marvhong.videoeffect.stickers.StickerView;
import com.marvhong.videoeffect.stickers.e_2;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/** The rules the editor's jobs rest on: size choice, selection, layers, back order and failure paths. */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {
    private String source;

    @Before
    public void before() {
        setUp();
        source = video("a.mp4", "160x120", 2);
    }

    @After
    public void after() {
        tearDown();
    }

    @Test
    public void mergeTakesTheTallerSizeAndThePickedOneOnATie() throws Exception {
        // The base clip is 120x240. The 160x120 source is picked and then deleted, which must
        // bring back the add button and the add-a-video tip.
        BeautifyActivity activity = open(video("tall.mp4", "120x240", 1), 5, true);
        pick(activity, source);
        View delete = activity.findViewById(R.id.ib_del);
        await(() -> delete.getVisibility() == View.VISIBLE);
        click(activity, R.id.ib_del);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ib_add_more).getVisibility());
        click(activity, R.id.ib_confirm);
        assertEquals("请先添加视频~", ShadowToast.getTextOfLatestToast());
        // A 320x240 clip has the same 240 height as the base. On this tie the picked clip's size
        // wins, giving 320x240.
        pick(activity, video("wide.mp4", "320x240", 1));
        await(() -> delete.getVisibility() == View.VISIBLE);
        click(activity, R.id.ib_confirm);
        int[] info = probe(current(activity));
        assertArrayEquals(new int[]{320, 240}, new int[]{info[0], info[1]});
    }

    @Test
    public void choosingATextStickerSelectsItsColourAndOpacity() throws Exception {
        BeautifyActivity activity = open(source, 3, true);
        SeekBar bar = activity.findViewById(R.id.sbOpacity);
        bar.setProgress(50);
        tapItem(activity, R.id.recyclerColor, 3);
        addText(activity, "A");
        View stickers = activity.findViewById(R.id.stickerView);
        // Touching a corner away from the centred text is expected to clear the selection. The
        // opacity change to 0, shown as 55, and the colour change to position 0 must then leave
        // the text alone.
        touch(stickers, 1, 1);
        bar.setProgress(0);
        assertEquals("55", text(activity, R.id.tvOpacityV));
        tapItem(activity, R.id.recyclerColor, 0);
        // Touching the centre selects the text again, and the panel shows the text's own opacity
        // 155 and colour 3.
        touch(stickers, stickers.getWidth() / 2f, stickers.getHeight() / 2f);
        assertEquals("155", text(activity, R.id.tvOpacityV));
        ColorAdapter colors = (ColorAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerColor)).getAdapter();
        assertEquals(colors.getItem(3), colors.checkData());
    }

    @Test
    public void exportWithoutALayerCopiesAndReturnsThePath() throws Exception {
        // With is_add_new false and only an unconfirmed text added, export copies the source
        // unchanged (same length) and returns the copy's path under "path".
        BeautifyActivity activity = open(source, 3, false);
        addText(activity, "A");
        click(activity, R.id.top_bar_right_text);
        await(activity::isFinishing);
        String path = shadowOf(activity).getResultIntent().getStringExtra("path");
        assertTrue(path.startsWith(App.getInstance().getVideoPath()));
        assertEquals(new File(source).length(), new File(path).length());
    }

    @Test
    public void backClosesThePanelFirstAndKeepsTheEditsUntilLeaving() throws Exception {
        BeautifyActivity activity = open(source, 2, true);
        // A file placed in the folder the editor uses for its working files.
        File temp = new File(App.getInstance().getCoachVideoPath(), "vid_keep.mp4");
        assertTrue(temp.createNewFile());
        // The first back only closes the crop panel, keeps the screen and keeps the file. The
        // second back finishes the screen and must delete the file.
        activity.onBackPressed();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.clCut).getVisibility());
        assertFalse(activity.isFinishing());
        assertTrue(temp.exists());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(temp.exists());
    }

    @Test
    public void failedCropTipsAndLeavesNoFile() throws Exception {
        BeautifyActivity activity = open(source, -1, true);
        click(activity, R.id.tvCut);
        // Setting every edge to 0 gives an empty rectangle. The crop must fail with a toast, keep
        // the current path and add no history entry.
        for (Edge edge : Edge.values()) edge.setCoordinate(0);
        click(activity, R.id.ibCutConfirm);
        await(() -> "保存失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(source, current(activity));
        assertFalse(activity.findViewById(R.id.ibBack).isEnabled());
        String[] left = new File(App.getInstance().getCoachVideoPath()).list();
        // A null listing means the folder was never made, which also counts as no leftover file.
        assertTrue(left == null || left.length == 0);
    }

    @Test
    public void failedTrimTipsAndKeepsTheVideo() throws Exception {
        BeautifyActivity activity = open(source, 1, true);
        // Deleting the file under the editor makes the trim fail, while the path and the open trim
        // panel stay.
        assertTrue(new File(source).delete());
        click(activity, R.id.ib_confirm);
        await(() -> "裁剪失败~".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(source, current(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flAppend).getVisibility());
    }

    @Test
    public void theTrimPanelShownLastActs() throws Exception {
        String longer = video("b.mp4", "160x120", 4);
        BeautifyActivity activity = open(longer, 1, true);
        click(activity, R.id.tvAudio);
        // tvAudio adds a second trim panel to fl_append. The last child is the visible one, and
        // its own bar and confirm must drive the trim: 0.25 to 0.75 of 4 s gives 2 s.
        ViewGroup panels = activity.findViewById(R.id.fl_append);
        View shown = panels.getChildAt(panels.getChildCount() - 1);
        VideoCropSeekBar bar = find(shown, VideoCropSeekBar.class);
        bar.moveHandle(true, 0.25f);
        bar.moveHandle(false, 0.75f);
        shown.findViewById(R.id.ib_confirm).performClick();
        await(() -> !current(activity).equals(longer));
        assertEquals(2000, probe(current(activity))[2], 200);
    }

    @Test
    public void cropWorksOnTheTrimmedVideo() throws Exception {
        String longer = video("b.mp4", "160x120", 4);
        BeautifyActivity activity = open(longer, 1, true);
        ((VideoCropSeekBar) activity.findViewById(R.id.video_crop_seek_bar)).moveHandle(true, 0.5f);
        click(activity, R.id.ib_confirm);
        await(() -> !current(activity).equals(longer));
        String trimmed = current(activity);
        click(activity, R.id.tvCut);
        View crop = activity.findViewById(R.id.cropView);
        Edge.LEFT.setCoordinate(0);
        Edge.TOP.setCoordinate(0);
        Edge.RIGHT.setCoordinate(crop.getWidth() / 2f);
        Edge.BOTTOM.setCoordinate(crop.getHeight() / 2f);
        click(activity, R.id.ibCutConfirm);
        await(() -> !current(activity).equals(trimmed));
        // Cropping the trimmed file to its top-left quarter turns 160x120 into 80x60 and keeps the
        // 2 s length, so the crop starts from the trimmed file, not the original.
        assertArrayEquals(new int[]{80, 60}, Arrays.copyOf(probe(current(activity)), 2));
        assertEquals(2000, probe(current(activity))[2], 200);
    }

    @Test
    public void redoRebuildsATextStickerInItsOwnColour() throws Exception {
        BeautifyActivity activity = open(source, 3, true);
        tapItem(activity, R.id.recyclerColor, 3);
        addText(activity, "A");
        click(activity, R.id.ibBack);
        // Position 5 is chosen before redo; the rebuilt text must still use colour 3, the one it
        // was made with.
        tapItem(activity, R.id.recyclerColor, 5);
        click(activity, R.id.ibReback);
        ColorAdapter colors = (ColorAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerColor)).getAdapter();
        assertEquals(colors.getItem(3).intValue(), ((e_2) ((StickerView) activity.findViewById(R.id.stickerView)).getCurrentSticker()).t());
    }

    @Test
    public void trimsAVideoWithNoDotInItsName() throws Exception {
        // The clip moves to "v.1/clip". The file has no extension and the only dot is in the
        // folder name, yet the untouched trim must still produce a 2 s output.
        File plain = new File(new File(source).getParent(), "v.1/clip");
        assertTrue(plain.getParentFile().mkdirs() && new File(source).renameTo(plain));
        BeautifyActivity activity = open(plain.getPath(), 1, true);
        click(activity, R.id.ib_confirm);
        await(() -> !current(activity).equals(plain.getPath()));
        assertEquals(2000, probe(current(activity))[2], 200);
    }

    @Test
    public void theTrimAndAppendPanelsOutliveARotation() throws Exception {
        // Recreating the activity stands in for a rotation. The controller comes from Editor by
        // reflection, and after recreation the confirm still answers with the append tip.
        click(open(source, -1, true), R.id.tvFilter);
        ActivityController<BeautifyActivity> screen = ReflectionHelpers.getStaticField(Editor.class, "opened");
        click(screen.recreate().get(), R.id.ib_confirm);
        assertEquals("请先添加视频~", ShadowToast.getTextOfLatestToast());
        // Editor keeps a single controller, so the first screen is destroyed before a second one
        // is opened.
        tearDown();
        // The trim panel opened by tvAudio must survive recreation too: its confirm still produces
        // a new file.
        click(open(source, -1, true), R.id.tvAudio);
        screen = ReflectionHelpers.getStaticField(Editor.class, "opened");
        BeautifyActivity activity = screen.recreate().get();
        click(activity, R.id.ib_confirm);
        await(() -> !current(activity).equals(source));
    }

    @Test
    public void redoingTheFirstOfTwoTextsKeepsTheSecondAndUndoTakesBoth() throws Exception {
        BeautifyActivity activity = open(source, 3, true);
        addText(activity, "A");
        addText(activity, "A");
        click(activity, R.id.ibBack);
        click(activity, R.id.ibBack);
        // After two texts and two undos, one redo brings back the first text and leaves redo
        // enabled for the second.
        click(activity, R.id.ibReback);
        assertTrue(activity.findViewById(R.id.ibReback).isEnabled());
        click(activity, R.id.ibReback);
        click(activity, R.id.ibBack);
        click(activity, R.id.ibBack);
        // After both redos, two undos must leave the sticker view empty again.
        assertTrue(((StickerView) activity.findViewById(R.id.stickerView)).r());
    }

    @Test
    public void removingALaterEntryKeepsTheCurrentOne() {
        HistoryStack<String> history = new HistoryStack<>();
        history.push("a");
        history.push("b");
        // stepBack makes "a" current, and index 1 holds "b", which lies after it. Removing "b"
        // must leave "a" current.
        history.stepBack();
        history.removeAt(1);
        assertEquals("a", history.current());
    }

    private static void touch(View view, float x, float y) {
        // A down and an up at the same point form a tap. idle() then lets the view's posted
        // handlers run.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
