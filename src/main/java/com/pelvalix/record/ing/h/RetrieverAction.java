package com.pelvalix.record.ing.h;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.pelvalix.record.ing.App;

import i.c0.g_2;
import i.x.c.a;

import java.util.HashMap;

final class RetrieverAction extends i.x.d.k_2 implements a<i.q> {
    final String videoPath;
    final i.x.c.l_2 block;

    RetrieverAction(String videoPath, i.x.c.l_2 block) {
        super(0);
        this.videoPath = videoPath;
        this.block = block;
    }

    @Override
    public i.q invoke() {
        this.prepareRetriever();
        return i.q.a;
    }

    public final void prepareRetriever() {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // Only http: and https: paths use the string overload with headers; anything else is
        // parsed as a Uri and resolved through the application context.
        if (!g_2.y(this.videoPath, "http:", false, 2, null) && !g_2.y(this.videoPath, "https:", false, 2, null)) {
            mediaMetadataRetriever.setDataSource(App.getInstance(), Uri.parse(this.videoPath));
        } else {
            mediaMetadataRetriever.setDataSource(this.videoPath, new HashMap());
        }

        // Ownership of the retriever passes to block, which is responsible for releasing it.
        this.block.invoke(mediaMetadataRetriever);
    }
}
