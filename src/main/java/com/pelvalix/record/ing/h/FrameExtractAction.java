/*
 * Callback that takes a prepared MediaMetadataRetriever, pulls one frame per whole second of the
 * video, hands each non-null Bitmap to the wrapped block and then releases the retriever.
 */
package com.pelvalix.record.ing.h;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class FrameExtractAction extends Lambda<Unit> implements Function1<MediaMetadataRetriever, Unit> {
    final Function1 block;

    FrameExtractAction(Function1 block) {
        super(1);
        this.block = block;
    }

    @Override
    public final Unit invoke(MediaMetadataRetriever retriever) {
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (duration != null) {
            // Example: a 3500 ms duration samples at 1, 2 and 3 s; a 3000 ms duration stops at 2 s
            // because the bound is strict, and anything under 1000 ms yields no frames.
            long durationInMs = Long.parseLong(duration);

            // one frame per second, timestamps in microseconds
            for (int i = 1; i * 1000L < durationInMs; ++i) {
                long timeInMs = i * 1000L;
                // OPTION_PREVIOUS_SYNC returns the sync frame at or just before the requested
                // time.
                Bitmap frame = retriever.getFrameAtTime(timeInMs * 1000L, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
                if (frame != null) {
                    this.block.invoke(frame);
                }
            }
        }

        // Release runs even when no duration was reported; an IOException from release is ignored.
        try { retriever.release(); } catch (java.io.IOException ignored) { }
        return Unit.INSTANCE;
    }
}
