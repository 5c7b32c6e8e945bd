/*
 * Coordinates screen recording through MediaProjectionService as a lazy process-wide singleton,
 * and the caller must keep this call order. Set the notification provider, then call startService.
 * Once the service is bound, it launches the system capture consent with REQUEST_CODE. The
 * activity passes its result to onActivityResult, which gives the consent and real display metrics
 * to the service to start the projection. startRecording and stopService then drive recording, and
 * release unbinds. Every step past binding checks that the service is bound and otherwise does
 * nothing, except that startRecording reports onFailure.
 */
package lib.media.projection;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Chronometer;

import com.pribevia.mediaprojection.service.MediaProjectionService;

import lib.media.projection.callback.NotificationProvider;
import lib.media.projection.callback.RecordListener;

/**
 * Binds MediaProjectionService, asks for screen capture (result to the activity with
 * REQUEST_CODE), hands the result to the service and starts and stops its recording.
 */
public class MediaProjectionHelper {
    public static final int REQUEST_CODE = 10086;

    private static MediaProjectionHelper instance;

    /**
     * Read only when the service connects, so it has to be set before startService to reach the
     * service.
     */
    private NotificationProvider notificationProvider;
    private ServiceConnection serviceConnection;
    /**
     * Non-null only between connection and disconnect or release; every public step checks it.
     */
    private MediaProjectionService service;
    /**
     * Application context kept so that bind and unbind use the same context after the activity is
     * gone.
     */
    private Context context;

    public static synchronized MediaProjectionHelper getInstance() {
        if (instance == null) {
            instance = new MediaProjectionHelper();
        }
        return instance;
    }

    public void setNotificationProvider(NotificationProvider notificationProvider) {
        this.notificationProvider = notificationProvider;
    }

    /**
     * Binds the service; once bound, starts the system's screen-capture request.
     */
    public void startService(final Activity activity) {
        // A live connection makes repeat calls no-ops, so the consent dialog is requested once per
        // binding.
        if (serviceConnection != null) {
            return;
        }
        context = activity.getApplicationContext();
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((MediaProjectionService.ServiceBinder) binder).getService();
                service.setNotificationProvider(notificationProvider);
                MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                // The consent result comes back to this activity's onActivityResult, which must
                // forward it here.
                activity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        MediaProjectionService.bindToService(context, serviceConnection);
    }

    /**
     * Hands the screen-capture result to the service, which starts the projection.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, boolean allowBitmap, boolean allowRecord) {
        // Results for other request codes, or arriving after the service disconnected, are
        // ignored.
        if (requestCode != REQUEST_CODE || service == null) {
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        service.startProjection(resultCode, data, metrics, allowBitmap, allowRecord);
    }

    public void startRecording(Chronometer chronometer, boolean enableAudio, RecordListener listener, RecordSettings settings) {
        if (service == null) {
            // With no bound service the listener is told of failure at once, and nothing is
            // recorded.
            if (listener != null) listener.onFailure();
            return;
        }
        service.startRecording(chronometer, enableAudio, listener, settings);
    }

    /**
     * Stops the recording (its listener gets the file) and unbinds the service, which ends the
     * projection.
     */
    public void stopService(Context context) {
        if (service != null) {
            service.stopRecording();
        }
        release();
    }

    /**
     * Unbinds the service if still bound and forgets it.
     */
    public void release() {
        if (serviceConnection != null) {
            // Unbinds with the stored application context, then clears the connection so
            // startService can bind again.
            MediaProjectionService.unbindFromService(context, serviceConnection);
            serviceConnection = null;
        }
        service = null;
    }
}
