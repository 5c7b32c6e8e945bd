/*
 * Singleton entry point that runs a block against a MediaMetadataRetriever on a new background
 * thread. extractFrames wraps its Bitmap block in FrameExtractAction, and RetrieverAction calls
 * that with the prepared retriever. Frame callbacks therefore arrive on that worker thread, not on
 * the caller's thread.
 */
package com.pelvalix.record.ing.h;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class VideoThumbnails {
    
    public static final VideoThumbnails INSTANCE = new VideoThumbnails();

    private VideoThumbnails() {
    }
    
    public final void extractFrames(String videoPath, Function1<? super Bitmap, Unit> block) {
        Intrinsics.checkNotNullParameter(videoPath, "videoPath");
        Intrinsics.checkNotNullParameter(block, "block");
        withRetriever(videoPath, new FrameExtractAction(block));
    }

    /**
     * The thread is started at once as a non-daemon thread with default stack size, and this
     * method returns without waiting for the retriever.
     */
    public final void withRetriever(String videoPath, Function1<? super MediaMetadataRetriever, Unit> block) {
        Intrinsics.checkNotNullParameter(videoPath, "videoPath");
        Intrinsics.checkNotNullParameter(block, "block");
        // runs the retriever setup on a background thread
        ThreadsKt.thread(true, false, null, null, -1, new RetrieverAction(videoPath, block));
    }
}
