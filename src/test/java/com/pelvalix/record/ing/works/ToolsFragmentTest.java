package com.pelvalix.record.ing.works;

import static com.pelvalix.record.ing.works.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.doris.media.picker.activity.PickerActivity;
import com.doris.media.picker.model.MediaModel;
import com.doris.media.picker.model.MediaPickerParameter;
import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.activity.BeautifyActivity;
import com.pelvalix.record.ing.activity.MainActivity;
import com.pelvalix.record.ing.activity.WorksActivity;
import com.pelvalix.record.ing.fragment.ToolsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/** Job 8: the 创作 tab as MainActivity holds it: permission, picker, editor. */
@RunWith(RobolectricTestRunner.class)
public class ToolsFragmentTest {
    static final int[] TOOLS = {R.id.ib_editor, R.id.ib_coach, R.id.ib_pip, R.id.ib_splice, R.id.ib_fast_slow};
    MainActivity main;
    View tab;

    @Before
    public void openTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ToolsFragment) tab = fragment.requireView();
        }
        started();
    }

    Intent click(int id) {
        tab.findViewById(id).performClick();
        idle();
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    void answer(Intent request, int code, Intent data) {
        shadowOf(main).receiveResult(request, code, data);
        idle();
    }

    @Test
    public void toolAsksStorageThenPicksAVideoForTheEditor() throws Exception {
        allFiles(false);
        Intent settings = click(R.id.ib_editor);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        allFiles(true);
        answer(settings, Activity.RESULT_CANCELED, null);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PickerActivity.class.getName(), pick.getComponent().getClassName());

        File file = video("trip.mp4");
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, pick).setup().get();
        RecyclerView list = picker.findViewById(R.id.picker_list);
        await(() -> list.getAdapter().getItemCount() == 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        picker.findViewById(R.id.picker_done).performClick();
        answer(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Intent editor = last();
        assertEquals(BeautifyActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), editor.<MediaModel>getParcelableExtra("MediaModel1").getPath());
        assertEquals(1, editor.getIntExtra("code", -1));
    }

    @Test
    public void eachToolReachesTheEditorWithItsCodeAndCancelDoesNothing() {
        allFiles(true);
        for (int code = 1; code <= 5; code++) {
            Intent pick = click(TOOLS[code - 1]);
            MediaPickerParameter parameter = (MediaPickerParameter) pick.getSerializableExtra(PickerActivity.PARAMETER);
            assertTrue(parameter.video);
            assertEquals(code, parameter.requestCode);
            ArrayList<MediaModel> chosen = new ArrayList<>();
            chosen.add(new MediaModel("/sdcard/v" + code + ".mp4", "v.mp4", 1000, 10));
            answer(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(PickerActivity.DATA, chosen));
            Intent editor = last();
            assertEquals(code, editor.getIntExtra("code", -1));
            assertEquals("/sdcard/v" + code + ".mp4", editor.<MediaModel>getParcelableExtra("MediaModel1").getPath());
        }
        answer(click(R.id.ib_pip), Activity.RESULT_CANCELED, null);
        for (Intent intent : started()) assertNotEquals(BeautifyActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void studioOpensWorksWithoutAskingPermission() {
        allFiles(false);
        assertNull(click(R.id.ib_studio));
        Intent works = last();
        assertEquals(WorksActivity.class.getName(), works.getComponent().getClassName());
        assertTrue(works.getBooleanExtra("key_words", false));
    }

    @Test
    public void denialShowsRationaleThenIsRemembered() {
        allFiles(false);
        answer(click(R.id.ib_coach), Activity.RESULT_CANCELED, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(find(dialog.getWindow().getDecorView(), android.widget.TextView.class, "未授予相关权限，功能无法正常使用，是否去授权？"));
        clickText(dialog.getWindow().getDecorView(), "是");
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, last().getAction());

        assertNull(click(R.id.ib_editor));
        assertEquals("相关权限被拒绝，该功能无法正常使用，请到设置界面开启权限", ShadowToast.getTextOfLatestToast());
    }
}
