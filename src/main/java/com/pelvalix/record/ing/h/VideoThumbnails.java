package com.pelvalix.record.ing.h;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import i.t.a;

public final class VideoThumbnails {
    
    public static final VideoThumbnails INSTANCE = new VideoThumbnails();

    private VideoThumbnails() {
    }
    
    /**
     * Frames are delivered from the background thread started by withRetriever, so block must not
     * touch views directly.
     */
    public final void extractFrames(String videoPath, i.x.c.l_2<? super Bitmap, i.q> block) {
        i.x.d.j_2.e(videoPath, "videoPath");
        i.x.d.j_2.e(block, "block");
        withRetriever(videoPath, new FrameExtractAction(block));
    }

    public final void withRetriever(String videoPath, i.x.c.l_2<? super MediaMetadataRetriever, i.q> block) {
        i.x.d.j_2.e(videoPath, "videoPath");
        i.x.d.j_2.e(block, "block");
        // runs the retriever setup on a background thread
        a.b(false, false, null, null, 0, new RetrieverAction(videoPath, block), 31, null);
    }
}
