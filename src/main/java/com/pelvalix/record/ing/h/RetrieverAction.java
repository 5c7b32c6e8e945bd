/*
 * Task with no arguments, run on a background thread by VideoThumbnails, that opens a
 * MediaMetadataRetriever for a video path and passes it to the given block. Paths starting with
 * http: or https: become a network source with empty headers; any other path is parsed as a Uri
 * and opened through the application context.
 */
package com.pelvalix.record.ing.h;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.pelvalix.record.ing.App;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.HashMap;

final class RetrieverAction extends Lambda<Unit> implements Function0<Unit> {
    final String videoPath;
    final Function1 block;

    RetrieverAction(String videoPath, Function1 block) {
        super(0);
        this.videoPath = videoPath;
        this.block = block;
    }

    @Override
    public Unit invoke() {
        this.prepareRetriever();
        return Unit.INSTANCE;
    }

    public final void prepareRetriever() {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        if (!this.videoPath.startsWith("http:") && !this.videoPath.startsWith("https:")) {
            mediaMetadataRetriever.setDataSource(App.getInstance(), Uri.parse(this.videoPath));
        } else {
            mediaMetadataRetriever.setDataSource(this.videoPath, new HashMap());
        }

        // The block takes over the retriever; this class never releases it, and FrameExtractAction
        // does.
        this.block.invoke(mediaMetadataRetriever);
    }
}
