package com.pelvalix.record.ing.editor;

import static com.pelvalix.record.ing.editor.Editor.*;
import static com.pelvalix.record.ing.editor.EditorJobsTest.current;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.edmodo.cropper.cropwindow.edge.Edge;
import com.pelvalix.record.ing.App;
import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.activity.BeautifyActivity;
import com.pelvalix.record.ing.adapter.ColorAdapter;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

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
        BeautifyActivity activity = open(video("tall.mp4", "120x240", 1), 5, true);
        pick(activity, source);
        View delete = activity.findViewById(R.id.ib_del);
        await(() -> delete.getVisibility() == View.VISIBLE);
        click(activity, R.id.ib_del);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ib_add_more).getVisibility());
        click(activity, R.id.ib_confirm);
        assertEquals("请先添加视频~", ShadowToast.getTextOfLatestToast());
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
        touch(stickers, 1, 1);
        bar.setProgress(0);
        assertEquals("55", text(activity, R.id.tvOpacityV));
        tapItem(activity, R.id.recyclerColor, 0);
        touch(stickers, stickers.getWidth() / 2f, stickers.getHeight() / 2f);
        assertEquals("155", text(activity, R.id.tvOpacityV));
        ColorAdapter colors = (ColorAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerColor)).getAdapter();
        assertEquals(colors.getItem(3), colors.checkData());
    }

    @Test
    public void exportWithoutALayerCopiesAndReturnsThePath() throws Exception {
        BeautifyActivity activity = open(source, 3, false);
        addText(activity, "A");
        click(activity, R.id.top_bar_right_text);
        await(activity::isFinishing);
        String path = shadowOf(activity).getResultIntent().getStringExtra("path");
        assertTrue(path.startsWith(App.getInstance().getVideoPath2()));
        assertEquals(new File(source).length(), new File(path).length());
    }

    @Test
    public void backClosesThePanelFirstAndKeepsTheEditsUntilLeaving() throws Exception {
        BeautifyActivity activity = open(source, 2, true);
        File temp = new File(App.getInstance().getCoachVideoPath2(), "vid_keep.mp4");
        assertTrue(temp.createNewFile());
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
        for (Edge edge : Edge.values()) edge.setCoordinate(0);
        click(activity, R.id.ibCutConfirm);
        await(() -> "保存失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(source, current(activity));
        assertFalse(activity.findViewById(R.id.ibBack).isEnabled());
        String[] left = new File(App.getInstance().getCoachVideoPath2()).list();
        assertTrue(left == null || left.length == 0);
    }

    @Test
    public void failedTrimTipsAndKeepsTheVideo() throws Exception {
        BeautifyActivity activity = open(source, 1, true);
        assertTrue(new File(source).delete());
        click(activity, R.id.ib_confirm);
        await(() -> "裁剪失败~".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(source, current(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flAppend).getVisibility());
    }

    private static void touch(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
