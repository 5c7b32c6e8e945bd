/*
 * Bound service that owns one screen-capture MediaProjection and records it to an MP4 file.
 * Clients bind through bindToService, reach the instance via ServiceBinder, set a
 * NotificationProvider, call startProjection, then pair startRecording with stopRecording. An
 * optional ImageReader mirror only raises frameAvailable, while the recording display is created
 * once and reused by later recordings. Results go to a RecordListener as onFinish with the file,
 * onFailure or onTimeLimit. onDestroy stops any running recording, releases both displays and ends
 * the projection.
 */
package com.pribevia.mediaprojection.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Chronometer;

import lib.media.projection.RecordSettings;
import lib.media.projection.callback.NotificationProvider;
import lib.media.projection.callback.RecordListener;
import lib.media.projection.utils.StorageUtils;

import java.io.File;

public class MediaProjectionService extends Service {

    /**
     * Captured in startProjection; both virtual displays and the recorder take their size and
     * density from it.
     */
    private DisplayMetrics displayMetrics;

    private VirtualDisplay screenDisplay;
    private ImageReader imageReader;
    /**
     * Set to true by the image listener whenever the mirror display delivers a frame.
     */
    private boolean frameAvailable;

    private VirtualDisplay recordDisplay;
    private MediaRecorder recorder;
    /**
     * True only between a successful recorder.start and the matching stopRecording.
     */
    private boolean recording;
    private boolean allowRecord;
    private boolean audioEnabled = false;
    /**
     * Created by prepareRecorder, handed to onFinish, then cleared.
     */
    private File outputFile;

    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;

    private NotificationProvider notificationProvider;
    private RecordListener listener;
    private RecordSettings settings;

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the connection then receives a
     * ServiceBinder.
     */
    public static void bindToService(Context context, ServiceConnection serviceConnection) {
        Intent intent = new Intent(context, MediaProjectionService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public static void unbindFromService(Context context, ServiceConnection serviceConnection) {
        context.unbindService(serviceConnection);
    }

    /**
     * The metrics and allowRecord flag are stored before any early return; startRecording is still
     * rejected without a projection, as when setup stops the service. A null resultData,
     * a missing manager or a null projection each call stopSelf and leave mediaProjection null.
     */
    public void startProjection(int resultCode, Intent resultData, DisplayMetrics displayMetrics, boolean allowBitmap, boolean allowRecord) {
        this.displayMetrics = displayMetrics;
        this.allowRecord = allowRecord;
        if (resultData == null) {
            stopSelf();
            return;
        }

        // Without a provider set beforehand, this does nothing and the service never enters the
        // foreground.
        startForegroundNotification();

        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (projectionManager == null) {
            stopSelf();
            return;
        }

        mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
        if (mediaProjection == null) {
            stopSelf();
            return;
        }

        // allowBitmap alone decides whether the screenshot mirror display is built.
        if (allowBitmap) {
            setupImageReader();
        }
    }

    public void setNotificationProvider(NotificationProvider notificationProvider) {
        this.notificationProvider = notificationProvider;
    }

    @SuppressLint("WrongConstant")
    private void setupImageReader() {
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        int density = displayMetrics.densityDpi;

        // The reader matches the full screen size, uses RGBA_8888 and buffers at most two images.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        // With a null handler, the listener runs on the calling thread's Looper.
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                MediaProjectionService.this.frameAvailable = true;
            }
        }, null);
        screenDisplay = mediaProjection.createVirtualDisplay("ScreenCapture",
                width, height, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(), null, null);
    }

    private void prepareRecorder() {
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        Log.i("8899", "screen size : width: " + width + " ; height; " + height);

        // Each side is clamped to the screen; for example, settings of 1280x720 on a 1080x2340
        // screen give 1080x720, while the density stays unchanged.
        width = Math.min(settings.getWidth(), width);
        height = Math.min(settings.getHeight(), height);
        int density = displayMetrics.densityDpi;

        Log.i("8899", "width: " + width + " ; height; " + height + " ; dis=" + density);

        File recordDir = StorageUtils.getRecordDir(this);
        // Prints whether mkdirs created the directory; it prints false when the directory already
        // exists.
        System.out.println(recordDir.mkdirs());
        String fileName = StorageUtils.createFileName("MediaRecorder") + ".mp4";
        this.outputFile = new File(recordDir, fileName);


        recorder = new MediaRecorder();
        // MediaRecorder requires sources before the output format, and the format before the file
        // and encoders, so both branches keep this order.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        if (audioEnabled) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOrientationHint(settings.getOrientation());
            Log.i("8899", "createMediaRecorder: 11111");
        } else {
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setOrientationHint(settings.getOrientation());
            Log.i("8899", "createMediaRecorder: ");
        }

        recorder.setVideoSize(width, height);
        recorder.setVideoFrameRate(settings.getFrameRate());
        // The bit rate scales with pixel count; for example, a factor of 4 at 1080x720 gives 4 ×
        // 777600 = 3110400 bits per second.
        recorder.setVideoEncodingBitRate(settings.getBitRateFactor() * width * height);

        // Errors are only reported; the recorder is not stopped or released here, and recording
        // stays true.
        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                if (listener != null) listener.onFailure();
            }
        });
        // A failed prepare releases the recorder and reports failure; startRecording then stops.
        try {
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            if (listener != null) listener.onFailure();
            return;
        }
        // The record display is created once per projection. Later recordings resize it to their
        // own size and swap in the new recorder's surface.
        if (recordDisplay == null) {
            recordDisplay = mediaProjection.createVirtualDisplay("MediaRecorder",
                    width, height, density,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    recorder.getSurface(), null, null);
        } else {
            recordDisplay.resize(width, height, density);
            recordDisplay.setSurface(recorder.getSurface());
        }
    }

    /**
     * Releases the recorder and displays before stopping the projection they were created from;
     * stopForeground(true) also removes the notification.
     */
    private void stopProjection() {
        releaseImageReader();
        releaseRecordDisplay();

        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }

        if (projectionManager != null) {
            projectionManager = null;
        }

        stopForeground(true);
    }

    private void startForegroundNotification() {
        if (notificationProvider == null) {
            return;
        }
        // Every start reuses this fixed notification id.
        startForeground(10086, notificationProvider.getNotification());
    }

    private void releaseImageReader() {
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        if (screenDisplay != null) {
            screenDisplay.release();
            screenDisplay = null;
        }
    }

    private void releaseRecordDisplay() {
        // Stops a running recording first, so onFinish fires with its file; with nothing running,
        // a listener still set gets onFailure.
        stopRecording();

        if (recordDisplay != null) {
            recordDisplay.release();
            recordDisplay = null;
        }
    }


    /**
     * The listener, audio flag and settings are replaced even when the call is rejected. Rejection
     * happens when recording was not allowed in startProjection, there is no projection, or a
     * recording is already running.
     */
    public void startRecording(final Chronometer chronometer, boolean enableAudio, RecordListener listener, RecordSettings settings) {
        // These fields are set before the checks, so even a rejected call replaces any listener
        // from an earlier recording.
        this.listener = listener;
        this.audioEnabled = enableAudio;
        this.settings = settings;
        if (!allowRecord || mediaProjection == null) {
            if (null != listener) listener.onFailure();
            return;
        }
        if (recording) {
            if (null != listener) listener.onFailure();
            return;
        }
        prepareRecorder();
        // prepareRecorder has already released the recorder and reported failure in this case.
        if (recorder == null) {
            return;
        }
        try {
            recorder.start();
        } catch (RuntimeException e) {
            recorder.release();
            recorder = null;
            if (null != listener) listener.onFailure();
            return;
        }
        // Set only after start succeeds, so a failed start leaves stopRecording reporting failure.
        recording = true;
        // The tick listener replaces any earlier one on this chronometer, and the caller must
        // start the chronometer. The text match works only while the display reads minutes and
        // seconds exactly as 45:00, and it fires on the tick that shows that value.
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer timer) {
                // Notify the listener once the recording reaches 45 minutes
                if ("45:00".equals(chronometer.getText().toString()) && recording && null != MediaProjectionService.this.listener) {
                    MediaProjectionService.this.listener.onTimeLimit();
                }
            }
        });
    }

    public void stopRecording() {
        // When recording is not allowed, a running recording still reports failure before it is
        // stopped below; with none running, the checks below report the one failure.
        if (!allowRecord && recording && null != listener) listener.onFailure();
        if (recorder == null) {
            if (null != listener) listener.onFailure();
            return;
        }
        if (!recording) {
            if (null != listener) listener.onFailure();
            return;
        }

        recorder.stop();
        recorder.reset();
        recorder.release();
        recorder = null;
        // The listener receives the file before the fields are cleared.
        if (null != listener) listener.onFinish(outputFile);

        outputFile = null;
        recording = false;

        // Clearing the listener keeps later calls, such as the one made from onDestroy, from
        // reporting to this recording's listener.
        listener = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The Binder is local, so getService only works for clients in the same process.
        return new ServiceBinder();
    }

    @Override
    public void onDestroy() {
        // Teardown runs before super.onDestroy, so a running recording is finished and reported
        // first.
        stopProjection();
        super.onDestroy();
    }

    public class ServiceBinder extends Binder {
        public MediaProjectionService getService() {
            return MediaProjectionService.this;
        }
    }
}
