/*
 * Supplies the recorder's storage: a "record" folder in the app's external cache, or in the
 * internal cache when external storage is unavailable, and unique file base names.
 */
package lib.media.projection.utils;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where the recorder writes its temporary files.
 */
public class StorageUtils {
    public static File getRecordDir(Context context) {
        File cache = context.getExternalCacheDir();
        return new File(cache != null ? cache : context.getCacheDir(), "record");
    }

    public static String createFileName(String prefix) {
        // Appends a millisecond timestamp with no extension, so names made apart in time differ
        // and sort by creation.
        return prefix + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }
}
