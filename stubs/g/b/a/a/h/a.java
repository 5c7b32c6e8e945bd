// A replacement for the media picker library's media-file utilities: list the video files of a folder as
// MediaModels (name, duration, size), delete and rename a file together with its media entry, scan a file.
package g.b.a.a.h;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;

import com.doris.media.picker.model.MediaModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class a {
    public static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "mkv", "webm", "mov", "avi", "ts", "m4v");
    public static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic");

    public interface Callback {
        void onResult(ArrayList<MediaModel> models);
    }

    public static String suffix(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** The file as a MediaModel; the duration (ms) is read for videos only. */
    public static MediaModel model(File file) {
        long duration = 0;
        if (VIDEO.contains(suffix(file.getName()))) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
                String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                duration = value == null ? 0 : Long.parseLong(value);
            } catch (RuntimeException ignored) {
                // not a readable video: duration stays 0
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        return new MediaModel(file.getAbsolutePath(), file.getName(), duration, file.length());
    }

    /**
     * Hands the callback the video files of dir (suffixes: null for every video type) of at least minDuration ms
     * and minSize bytes (0: no minimum).
     */
    public static void i(Context context, String[] suffixes, long minDuration, long minSize, String dir, Callback callback) {
        List<String> types = suffixes == null ? VIDEO : Arrays.asList(suffixes);
        ArrayList<MediaModel> models = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isFile() || !types.contains(suffix(file.getName()))) continue;
                MediaModel model = model(file);
                if (model.getDuration() >= minDuration && model.getSize() >= minSize) models.add(model);
            }
        }
        callback.onResult(models);
    }

    /** Deletes the file and drops its media entry. */
    public static void c(Context context, String path) {
        new File(path).delete();
        k(context, path);
    }

    /** After a file moved from oldPath to newPath: drops the old media entry and adds the new one. */
    public static void o(Context context, String oldPath, String newPath) {
        MediaScannerConnection.scanFile(context, new String[]{oldPath, newPath}, null, null);
    }

    /** Scans the file into the media store (a missing file's entry is removed). */
    public static void k(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
