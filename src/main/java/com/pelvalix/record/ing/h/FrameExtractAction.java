package com.pelvalix.record.ing.h;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

final class FrameExtractAction extends i.x.d.k_2 implements i.x.c.l_2<MediaMetadataRetriever, i.q> {
    final i.x.c.l_2 block;

    FrameExtractAction(i.x.c.l_2 block) {
        super(1);
        this.block = block;
    }

    @Override
    public final i.q invoke(MediaMetadataRetriever it) {
        String duration = it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (duration != null) {
            long durationInMs = Long.parseLong(duration);

            // one frame per second, timestamps in microseconds
            for (int i = 1; !(i * 1000L >= durationInMs); ++i) {
                long timeInMs = i * 1000L;
                // getFrameAtTime takes microseconds, hence the extra factor of 1000.
                Bitmap frame = it.getFrameAtTime(timeInMs * 1000L, 0);
                if (frame != null) {
                    this.block.invoke(frame);
                }
            }

            // The retriever is only released when a duration was found.
            it.release();
        }
        return i.q.a;
    }
}
