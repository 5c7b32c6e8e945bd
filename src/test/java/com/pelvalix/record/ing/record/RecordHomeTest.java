/*
 * Robolectric tests of MainActivity's home tab. They cover the settings sheet, which sets the
 * labels and two audio stream volumes, and screen recording through MediaProjectionHelper and
 * MediaProjectionService. The projection consent is answered with a faked activity result.
 * MediaRecorder and the virtual display run through ShadowScreenRecorder and ShadowScreenDisplay,
 * read back with Shadow.extract, and private fields of the helper and service are read by
 * reflection. Each test starts a new default EventBus and MainActivity, then releases the helper
 * singleton and destroys the screen.
 */
package com.pelvalix.record.ing.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvalix.record.ing.App;
import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.activity.MainActivity;
import com.pelvalix.record.ing.activity.WorksActivity;
import com.pelvalix.record.ing.ad.AdConfig;
import com.pelvalix.record.ing.entity.RecordModel;
import com.pelvalix.record.ing.entity.RecordParams;
import com.pribevia.mediaprojection.service.MediaProjectionService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import device.ShadowScreenDisplay;
import device.ShadowScreenRecorder;
import lib.media.projection.MediaProjectionHelper;
import lib.media.projection.RecordSettings;
import lib.media.projection.callback.RecordListener;

/** The recording settings and screen recording on the 首页 tab, then their rules. */
@RunWith(RobolectricTestRunner.class)
public class RecordHomeTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void openHome() throws ReflectiveOperationException {
        // screens other tests left open still hear the default bus: this test starts a fresh one
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        // The field is private and static. Setting it to null makes the next EventBus.getDefault()
        // build a new bus without the old subscribers.
        bus.setAccessible(true);
        bus.set(null, null);
        AdConfig.adEnabled = false; // the ad gate lets the tap through at once
        Application app = RuntimeEnvironment.getApplication();
        // Recording audio needs this permission when the "是" (yes) answer asks for sound.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Registers an external storage dir so the app's external paths resolve.
        ShadowEnvironment.addExternalDir("sdcard");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
    }

    @After
    public void close() {
        // The helper is a singleton, so it is released before the screen goes away; otherwise the
        // next test would inherit its service.
        MediaProjectionHelper.getInstance().release();
        controller.pause().stop().destroy();
        // Restored because the flag is static and other test classes read it.
        AdConfig.adEnabled = true;
    }

    @Test
    public void settingsSheetConfirmSetsLabelsAndVolumesCancelKeepsThemWorksOpens() {
        main.findViewById(R.id.ll_fps).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The sheet opens at the default ratio of RecordParams.
        assertEquals(new RecordParams().getRatio(), ((SeekBar) sheet.findViewById(R.id.isb_ratio)).getProgress());
        ((SeekBar) sheet.findViewById(R.id.isb_ratio)).setProgress(2);
        ((SeekBar) sheet.findViewById(R.id.isb_code)).setProgress(8);
        ((SeekBar) sheet.findViewById(R.id.isb_frame)).setProgress(3);
        ((RadioGroup) sheet.findViewById(R.id.rg)).check(R.id.rb_hoirzontal);
        ((SeekBar) sheet.findViewById(R.id.voice_sb)).setProgress(3);
        ((SeekBar) sheet.findViewById(R.id.mkf_sb)).setProgress(10);
        assertEquals("10", ((TextView) sheet.findViewById(R.id.tv_mkf)).getText().toString());
        sheet.findViewById(R.id.tv_query).performClick();
        idle();
        assertFalse(sheet.isShowing());
        // Confirm turns ratio 2, code 8, frame 3 and horizontal into "1080P", "8Mbps", "60fps" and
        // "横屏" (landscape).
        assertLabels("1080P", "8Mbps", "60fps", "横屏");
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        main.findViewById(R.id.ll_ratio).performClick();
        sheet = ShadowDialog.getLatestDialog();
        // The reopened sheet starts from the saved ratio 2. Cancel then throws away the change to
        // 0, so the labels stay as they were.
        assertEquals(2, ((SeekBar) sheet.findViewById(R.id.isb_ratio)).getProgress());
        ((SeekBar) sheet.findViewById(R.id.isb_ratio)).setProgress(0);
        sheet.findViewById(R.id.tv_cancel).performClick();
        idle();
        assertFalse(sheet.isShowing());
        assertLabels("1080P", "8Mbps", "60fps", "横屏");

        main.findViewById(R.id.top_bar_right_text).performClick();
        assertEquals(WorksActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recordingIsSavedToTheVideoFolderWithItsRecord() {
        // "否" (no) means record without sound. The request must use the helper's own request code.
        ShadowActivity.IntentForResult request = tapRecordAndAnswer("否");
        assertEquals(MediaProjectionHelper.REQUEST_CODE, request.requestCode);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertNotNull(recorder());
        // Three seconds of fake time pass before the second tap stops the recording.
        idleFor(3);
        tapRecord();
        waitFor(() -> textShown("录屏已保存"));

        List<RecordModel> rows = LitePal.where("videoType=?", "0").find(RecordModel.class);
        assertEquals(1, rows.size());
        File video = new File(rows.get(0).getVideoPath());
        assertEquals(new File(App.getInstance().getVideoPath()), video.getParentFile());
        assertTrue(video.getName().endsWith(".mp4") && video.length() > 0);
        String[] temp = new File(main.getExternalCacheDir(), "record").list();
        // No temporary file may remain in the cache's record folder after the save.
        assertEquals(0, temp == null ? 0 : temp.length);
        // The chronometer is reset to 00:00 after the save.
        assertEquals("00:00", ((Chronometer) main.findViewById(R.id.chronometer)).getText().toString());
    }

    @Test
    public void paramsSetLabelsAndRecorderServiceNotifiesAndStopsAt45Minutes() {
        // A RecordParams posted on the bus updates the labels without going through the sheet.
        EventBus.getDefault().post(new RecordParams(0, 2, 0, 1, 2, 6));
        assertLabels("480P", "2Mbps", "15fps", "横屏");

        ShadowActivity.IntentForResult request = tapRecordAndAnswer("是");
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        ShadowScreenRecorder recorder = Shadow.extract(recorder());
        DisplayMetrics screen = new DisplayMetrics();
        main.getWindowManager().getDefaultDisplay().getRealMetrics(screen);
        // Each side is the smaller of the first preset size and the real screen side, and the bit
        // rate is twice the pixel count. A 100x200 result, for example, would give 40000.
        int width = Math.min(RecordSettings.SIZES[0][0], screen.widthPixels);
        int height = Math.min(RecordSettings.SIZES[0][1], screen.heightPixels);
        // Landscape gives an orientation hint of 90, and the "是" (yes) answer selects the
        // microphone as the audio source.
        assertEquals(90, recorder.getOrientationHint());
        assertEquals(15, recorder.getVideoFrameRate());
        assertEquals(width, recorder.getVideoWidth());
        assertEquals(height, recorder.getVideoHeight());
        assertEquals(2 * width * height, recorder.getVideoEncodingBitRate());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(main.getString(R.string.service_start),
                shadowOf(service()).getLastForegroundNotification().tickerText.toString());

        Chronometer chronometer = main.findViewById(R.id.chronometer);
        // The chronometer only ticks while its window is visible.
        main.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE); // shown: ticks run
        // The base is set 1 ms short of 45 minutes ago, so the tick after one more second reads
        // 45:00 and the recording saves itself.
        chronometer.setBase(android.os.SystemClock.elapsedRealtime() - 45 * 60 * 1000 + 1);
        idleFor(1); // the next tick reads 45:00
        waitFor(() -> textShown("录屏已保存"));
        assertEquals(1, LitePal.where("videoType=?", "0").find(RecordModel.class).size());
    }

    @Test
    public void refusedCaptureResetsButtonAndReleasesHelperSoNextTapAsksAgain() {
        ShadowActivity.IntentForResult request = tapRecordAndAnswer("否");
        // A refused consent puts the start image back on the button and clears the helper's
        // service.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(R.mipmap.img_start, shadowOf(((android.widget.ImageView) main.findViewById(R.id.ib_record)).getDrawable()).getCreatedFromResId());
        assertEquals(null, field(MediaProjectionHelper.getInstance(), "service"));

        // Because nothing is recording, the next tap asks for consent again instead of stopping.
        request = tapRecordAndAnswer("否"); // a new capture request, not a stop
        assertEquals(MediaProjectionHelper.REQUEST_CODE, request.requestCode);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(LitePal.where("videoType=?", "0").find(RecordModel.class).isEmpty());
    }

    @Test
    public void serviceRejectsRecordingWithoutProjectionTwiceOrStopWithoutRecording() {
        MediaProjectionService service = Robolectric.buildService(MediaProjectionService.class).create().get();
        Chronometer chronometer = new Chronometer(main);
        // The counter sits in an array so the anonymous listener can increment it.
        int[] failures = {0};
        RecordListener listener = new RecordListener() {
            @Override
            public void onFailure() {
                failures[0]++;
            }
        };
        DisplayMetrics metrics = main.getResources().getDisplayMetrics();
        // Recording with no projection fails once. Stopping with no recording adds one more
        // failure.
        service.startRecording(chronometer, false, listener, new RecordSettings());
        assertEquals(1, failures[0]); // no projection started
        service.stopRecording();
        assertEquals(2, failures[0]); // nothing to stop: one failure
        failures[0] = 0;
        // A cancelled projection makes the service stop itself, and recording still fails.
        service.startProjection(Activity.RESULT_CANCELED, new Intent(), metrics, false, true);
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.startRecording(chronometer, false, listener, new RecordSettings());
        assertEquals(1, failures[0]); // refused capture: no projection

        service.startProjection(Activity.RESULT_OK, new Intent(), metrics, false, true);
        // With an OK projection the first recording succeeds. A second start fails because a
        // recording is already running, and the stop that follows succeeds.
        service.startRecording(chronometer, false, listener, new RecordSettings());
        assertEquals(1, failures[0]);
        service.startRecording(chronometer, false, listener, new RecordSettings());
        assertEquals(2, failures[0]); // already recording
        service.stopRecording();
        assertEquals(2, failures[0]);
    }

    @Test
    public void nextRecordingOfTheServiceResizesItsDisplayToTheNewSize() {
        MediaProjectionService service = Robolectric.buildService(MediaProjectionService.class).create().get();
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.widthPixels = 1080;
        metrics.heightPixels = 1920;
        service.startProjection(Activity.RESULT_OK, new Intent(), metrics, false, true);
        RecordSettings settings = new RecordSettings();
        settings.setResolution(0);
        // The listener is null here; the test only runs paths that succeed.
        service.startRecording(new Chronometer(main), false, null, settings);
        service.stopRecording();
        settings.setResolution(1);
        service.startRecording(new Chronometer(main), false, null, settings);
        ShadowScreenDisplay display = Shadow.extract(field(service, "recordDisplay"));
        // Resolution 1 on a 1080x1920 screen is expected to give 720x1280. The next recording must
        // resize the existing display and set the recorder to that width.
        assertEquals(720, display.getWidth());
        assertEquals(1280, display.getHeight());
        assertEquals(720, ((ShadowScreenRecorder) Shadow.extract(field(service, "recorder"))).getVideoWidth());
    }

    private ShadowActivity.IntentForResult tapRecordAndAnswer(String answer) {
        tapRecord();
        // The failure message dumps the dialog's view tree, which helps find a changed answer
        // label. The question "录屏时是否录音？" ("record sound while recording?") must also be shown.
        View action = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), answer);
        assertNotNull(ShadowDialog.getLatestDialog().getWindow().getDecorView().toString(), action);
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "录屏时是否录音？"));
        action.performClick();
        idle();
        // This takes, and so consumes, the consent request the answer started.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private void tapRecord() {
        main.findViewById(R.id.ib_record).performClick();
        idle();
    }

    private void assertLabels(String ratio, String code, String fps, String orientation) {
        assertEquals(ratio, ((TextView) main.findViewById(R.id.tv_ratio)).getText().toString());
        assertEquals(code, ((TextView) main.findViewById(R.id.tv_code_ratio)).getText().toString());
        assertEquals(fps, ((TextView) main.findViewById(R.id.tv_fps)).getText().toString());
        assertEquals(orientation, ((TextView) main.findViewById(R.id.tv_orientation)).getText().toString());
    }

    private MediaProjectionService service() {
        // The helper's private service, which is null until consent is given or after a release.
        return (MediaProjectionService) field(MediaProjectionHelper.getInstance(), "service");
    }

    private MediaRecorder recorder() {
        return (MediaRecorder) field(service(), "recorder");
    }

    private static Object field(Object owner, String name) {
        try {
            // Only fields declared on the runtime class itself are found, not those of its
            // superclasses. A lookup failure becomes an AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean textShown(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // True only while the newest dialog is showing and some TextView in it reads exactly that
        // text.
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null;
    }

    private static View find(View view, String text) {
        // Depth-first search by exact text; the first match wins and null means none.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier done) {
        // At most 400 rounds, each one an idle() and a 25 ms real sleep, about 10 s in total. The
        // last check runs once more after the loop, so a late success still passes.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle() {
        // Runs only the tasks due at the current fake time and does not move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        // Advances the fake clock by whole seconds, firing the chronometer ticks and delayed tasks
        // in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
