package com.pelvalix.record.ing.editor;

import static com.pelvalix.record.ing.editor.Editor.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.edmodo.cropper.cropwindow.edge.Edge;
import com.pelvalix.record.ing.App;
import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.activity.BeautifyActivity;
import com.pelvalix.record.ing.view.VideoCropSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The rules the editor's jobs rest on: bounds, size choice, back order and failure paths. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Editor.Player.class, Editor.Retriever.class})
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
    public void trimHandlesStayInsideTheClipAndApart() throws Exception {
        BeautifyActivity activity = open(source, 1, true);
        idle();
        VideoCropSeekBar bar = activity.findViewById(R.id.video_crop_seek_bar);
        bar.moveHandle(false, 1.5f);
        assertEquals(2000, bar.getRightSlideSecond(), 50);
        bar.moveHandle(true, -1f);
        assertEquals(0, bar.getLeftSlideSecond());
        bar.moveHandle(false, 0.5f);
        bar.moveHandle(true, 0.9f);
        assertEquals(bar.getRightSlideSecond(), bar.getLeftSlideSecond());
    }

    @Test
    public void mergeTakesTheTallerSizeAndThePickedOneOnATie() throws Exception {
        BeautifyActivity activity = open(video("tall.mp4", "120x240", 1), 5, true);
        idle();
        pick(activity, source);
        ImageButton delete = activity.findViewById(R.id.ib_del);
        await(() -> delete.getVisibility() == View.VISIBLE);
        delete.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ib_add_more).getVisibility());
        activity.findViewById(R.id.ib_confirm).performClick();
        assertEquals("请先添加视频~", ShadowToast.getTextOfLatestToast());
        pick(activity, video("wide.mp4", "320x240", 1));
        await(() -> delete.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.ib_confirm).performClick();
        idle();
        int[] info = probe(EditorJobsTest.current(activity));
        assertArrayEquals(new int[]{320, 240}, new int[]{info[0], info[1]});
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
        assertEquals(source, EditorJobsTest.current(activity));
        assertFalse(activity.findViewById(R.id.ibBack).isEnabled());
        String[] left = new File(App.getInstance().getCoachVideoPath2()).list();
        assertTrue(left == null || left.length == 0);
    }

    @Test
    public void failedTrimTipsAndKeepsTheVideo() throws Exception {
        BeautifyActivity activity = open(source, 1, true);
        idle();
        assertTrue(new File(source).delete());
        activity.findViewById(R.id.ib_confirm).performClick();
        await(() -> "裁剪失败~".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(source, EditorJobsTest.current(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flAppend).getVisibility());
    }

    @Test
    public void opacityLabelFollowsTheBarAndTheChosenSticker() throws Exception {
        BeautifyActivity activity = open(source, 3, true);
        android.widget.SeekBar bar = activity.findViewById(R.id.sbOpacity);
        bar.setProgress(0);
        assertEquals("55", ((TextView) activity.findViewById(R.id.tvOpacityV)).getText().toString());
        bar.setProgress(100);
        assertEquals("255", ((TextView) activity.findViewById(R.id.tvOpacityV)).getText().toString());
    }
}
