// A replacement for the nicevideoplayer library's NoneVideoPlayerController, written from its callers: a controller
// view with no controls of its own; the player reports its states to f(), and while the progress timer runs
// (k() starts it, a() stops it) l() is called once a second to show the position.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class NoneVideoPlayerController extends FrameLayout {
    private static final long PROGRESS_INTERVAL = 1000;

    /** The player this controller is set on. */
    protected NiceVideoFilterPlayer b;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            l();
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public NoneVideoPlayerController(Context context) {
        super(context);
    }

    /**
     * Called with each player state: -1 error, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 and 6 buffering
     * while playing and while paused, 7 completed, 8 video size known.
     */
    protected void f(int playerState) {
    }

    /** Called by the progress timer. */
    protected void l() {
    }

    /** Starts the progress timer. */
    protected void k() {
        a();
        handler.post(tick);
    }

    /** Stops the progress timer. */
    protected void a() {
        handler.removeCallbacks(tick);
    }
}
