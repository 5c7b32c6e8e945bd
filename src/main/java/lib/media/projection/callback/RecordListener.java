package lib.media.projection.callback;

import java.io.File;

/**
 * Hears what happens to a recording; override the events of interest.
 */
public abstract class RecordListener {
    /** The recording could not start or stop. */
    public void onFailure() {
    }

    /** The recording reached the 45:00 limit. */
    public void onTimeLimit() {
    }

    /** The recording stopped and its file is complete. */
    public void onFinish(File file) {
    }
}
