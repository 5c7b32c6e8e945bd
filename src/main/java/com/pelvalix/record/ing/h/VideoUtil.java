/*
 * Video helpers that read a file's duration from its metadata, list the fixed crop choices and
 * format durations as minutes and seconds.
 */
package com.pelvalix.record.ing.h;

import android.media.MediaMetadataRetriever;

import com.edmodo.cropper.e.a;
import com.pelvalix.record.ing.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoUtil {
    
    /**
     * Throws if the duration metadata is missing, because Long.parseLong rejects null; the
     * retriever is released once the duration is read.
     */
    public static long getDuration(String file) {
        // setDataSource gets a plain file path here, unlike RetrieverAction, which parses a Uri
        // and also accepts http sources.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(file);
        String durationText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try { mmr.release(); } catch (java.io.IOException ignored) { }
        return Long.parseLong(durationText);
    }

    /**
     * Builds five entries in display order: the first takes only an icon and false, and the other
     * four take true plus the number pairs 9,16; 3,4; 4,3; 16,9. A new list is created on each
     * call.
     */
    public static List<a> getCropRatios() {
        List<a> list = new ArrayList<>();
        a item0 = new a(R.mipmap.cj_ry, false);
        list.add(item0);
        a item1 = new a(R.mipmap.cj96, true, 9, 16);
        list.add(item1);
    
        a item2 = new a(R.mipmap.sj34, true, 3, 4);
        list.add(item2);
    
        a item3 = new a(R.mipmap.cj43, true, 4, 3);
        list.add(item3);
    
        a item4 = new a(R.mipmap.cj169, true, 16, 9);
        list.add(item4);
        return list;
    }

    /**
     * Same arithmetic as MediaUtil.formatDuration: 59999 ms gives 00:59 because seconds are
     * truncated, not rounded.
     */
    public static String formatDuration(long durationMs) {
        long duration = durationMs / 1000;
        long minutes = duration / 60;
        long seconds = duration % 60;
        return String.format(Locale.CHINA, "%02d:%02d",
                minutes, seconds);
    }
}
