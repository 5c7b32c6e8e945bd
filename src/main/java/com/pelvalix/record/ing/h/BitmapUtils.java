package com.pelvalix.record.ing.h;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap layers of the editor and the media-store entries of saved files.
 */
public class BitmapUtils {

    /** Adds the file to the media store. */
    public static void scanMediaFile(Context context, String path) {
        // The scan runs asynchronously with no callback, so the entry may appear after this
        // returns.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static void deleteImageEntry(Context context, String path) {
        // Rows are matched by the exact path in the DATA column; other paths are untouched.
        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.DATA + "=?", new String[]{path});
    }

    public static void deleteVideoEntry(Context context, String path) {
        context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + "=?", new String[]{path});
    }

    /** Draws top over base, both stretched to width x height; a null base gives top alone. */
    public static Bitmap combine(Bitmap base, Bitmap top, int width, int height) {
        // The result is always width x height in ARGB_8888, whatever the input sizes; 1080 x 1920
        // takes about 8.3 MB.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Rect dst = new Rect(0, 0, width, height);
        if (base != null) {
            canvas.drawBitmap(base, null, dst, null);
        }
        canvas.drawBitmap(top, null, dst, null);
        return result;
    }

    /** Saves the bitmap as a PNG in the folder; returns its path, or null when it cannot be written. */
    public static String saveBitmap(Context context, Bitmap bitmap, String dir) {
        // The folder must already exist; the file is named after the current time in milliseconds.
        File file = new File(dir, System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
