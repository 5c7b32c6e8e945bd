// A stand-in for the videoeffect library's filter composer `g_2`, written from its callers: with no filter to
// render, it writes the source unchanged to the destination on a worker thread, reporting progress a(0..1), then
// b() on completion or c(e) on failure (from that thread); f() cancels it and removes the partial output.
package com.marvhong.videoeffect.l;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class g_2 {
    /** What to compose: the source video and the file to write. */
    public static class Params {
        public String srcPath;
        public String destPath;
    }

    public interface b {
        void a(double percent);

        void b();

        void c(Exception e);
    }

    private final Params params;
    private b listener;
    private volatile boolean cancelled;

    public g_2(Params params) {
        this.params = params;
    }

    public void h(b listener) {
        this.listener = listener;
    }

    /** Starts composing. */
    public void i() {
        new Thread(this::compose, "video-composer").start();
    }

    /** Cancels composing. */
    public void f() {
        cancelled = true;
    }

    private void compose() {
        File dest = new File(params.destPath);
        try {
            File src = new File(params.srcPath);
            dest.getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[64 * 1024];
                long total = Math.max(1, src.length()), done = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled) break;
                    out.write(buffer, 0, n);
                    done += n;
                    if (listener != null) listener.a((double) done / total);
                }
            }
            if (cancelled) {
                dest.delete();
            } else if (listener != null) {
                listener.b();
            }
        } catch (Exception e) {
            dest.delete();
            if (listener != null && !cancelled) listener.c(e);
        }
    }
}
