// Device stand-in: a MediaRecorder that, when stopped, leaves at its output path a video of the
// recorded length (black frames of the set size and frame rate, made by Debian's ffmpeg).
package device;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class ShadowScreenRecorder extends ShadowMediaRecorder {
    private long startedAt;
    private int orientationHint;

    @Implementation
    protected void setOrientationHint(int degrees) {
        // The hint is only kept here; MediaRecorder writes it into the output as a rotation
        // matrix.
        orientationHint = degrees;
    }

    public int getOrientationHint() {
        return orientationHint;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        boolean wasRecording = getState() == STATE_RECORDING;
        super.stop();
        if (!wasRecording) {
            throw new IllegalStateException("stop called in an invalid state");
        }
        writeVideo(new File(getOutputPath()));
    }

    private void writeVideo(File out) {
        long seconds = Math.max(1, (SystemClock.uptimeMillis() - startedAt + 500) / 1000);
        int width = Math.max(2, getVideoWidth() & ~1);
        int height = Math.max(2, getVideoHeight() & ~1);
        int rate = getVideoFrameRate() > 0 ? getVideoFrameRate() : 30;
        try {
            Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
                    "-i", "color=c=black:s=" + width + "x" + height + ":r=" + rate,
                    "-t", String.valueOf(seconds), "-pix_fmt", "yuv420p", out.getAbsolutePath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() == 0 && out.length() > 0) {
                return;
            }
        } catch (IOException | InterruptedException ignored) {
        }
        // Without ffmpeg the file is still left, empty of frames.
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // Unlike MediaRecorder, whose stop throws a RuntimeException when no valid data was
            // received, this leaves an empty file.
            stream.write(new byte[0]);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
