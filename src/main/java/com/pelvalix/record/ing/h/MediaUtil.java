/*
 * Asks the system media scanner to index a file and re-broadcasts the scanned URI; also formats
 * millisecond durations as minutes and seconds.
 */
package com.pelvalix.record.ing.h;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.text.TextUtils;

import java.util.Locale;

public class MediaUtil {
    public static void scanMedia(Context context, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        // The broadcast is sent from the scan completion callback, so it carries the URI that the
        // scanner assigned.
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null,
                (path, uri) -> {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(uri);
                    context.sendBroadcast(intent);
                });
    }

    /**
     * Example: 125999 ms truncates to 125 s and formats as 02:05; minutes have no cap at 59, so
     * 3600000 ms gives 60:00.
     */
    public static String formatDuration(long durationMs) {
        long duration = durationMs / 1000;
        long minutes = duration / 60;
        long seconds = duration % 60;
        return String.format(Locale.CHINA, "%02d:%02d",
                minutes, seconds);
    }
}
