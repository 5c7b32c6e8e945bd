package lib.media.projection.callback;

import android.app.Notification;

/**
 * Gives the notification MediaProjectionService shows while it runs in the foreground.
 */
public interface NotificationProvider {
    /**
     * Must be set on MediaProjectionHelper before startService, which hands it to the service on
     * binding.
     */
    Notification getNotification();
}
