/*
 * Singleton created on first use that registers two notification channels, on Android O and later,
 * and hands out NotificationCompat builders already filled with the app name, the current time and
 * the launcher icons. The holder class delays construction, and with it channel creation, until
 * getInstance is first called; class initialization makes that happen once. Builders come back
 * unfinished so callers can add text and build them. buildDefaultNotification targets the
 * high-importance channel that shows badges.
 */
package com.pelvalix.record.ing.h;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.pelvalix.record.ing.App;
import com.pelvalix.record.ing.R;

public class NotificationHelper {

    private static class SingletonHolder {
        private static final NotificationHelper INSTANCE = new NotificationHelper();
    }

    public static NotificationHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private NotificationHelper() {
        createChannels();
    }

    private void createChannels() {
        // Notification channels exist only from API 26, and below it NotificationCompat ignores
        // the channel id, so nothing is registered there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        createChannel("other", "其他消息", NotificationManager.IMPORTANCE_MIN, false);
        createChannel("system", "系统通知", NotificationManager.IMPORTANCE_HIGH, true);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(String id, String name, int importance, boolean showBadge) {
        NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
        notificationChannel.setShowBadge(showBadge);
        // Uses the application instance rather than a passed-in context; if the service lookup
        // returns null, the channel is not created and nothing reports it.
        NotificationManager manager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(notificationChannel);
        }
    }

    public androidx.core.app.NotificationCompat.Builder buildNotification(String channelId) {
        Context context = App.getInstance();
        // The channel id is not checked against the two channels created here.
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, channelId);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        return builder;
    }

    public androidx.core.app.NotificationCompat.Builder buildDefaultNotification() {
        return buildNotification("system");
    }
}
