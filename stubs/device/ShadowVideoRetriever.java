// Device stand-in: the media decoder behind MediaMetadataRetriever. What a video file holds (width, height,
// duration, the frame at a time) is read from the file itself with Debian's ffprobe and ffmpeg.
package device;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

@Implements(MediaMetadataRetriever.class)
public class ShadowVideoRetriever extends ShadowMediaMetadataRetriever {
    private static final Map<String, int[]> probed = new HashMap<>();
    private String path;

    /** The file path behind a data source (a path or a file: Uri). */
    static String path(DataSource source) {
        return Uri.parse(ReflectionHelpers.getField(source, "dataSource")).getPath();
    }

    /** Width, height and duration (ms) of the video at path, or null when it holds no readable video. */
    static synchronized int[] probe(String path) {
        File file = new File(path);
        String key = path + ':' + file.length() + ':' + file.lastModified();
        if (!probed.containsKey(key)) {
            String[] out = new String(run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                    "stream=width,height:format=duration", "-of", "csv=p=0", path)).trim().split("[,\\s]+");
            int[] info = null;
            try {
                info = new int[]{Integer.parseInt(out[0]), Integer.parseInt(out[1]), (int) (Double.parseDouble(out[2]) * 1000)};
            } catch (RuntimeException notAVideo) {
                // no video stream, or no duration
            }
            probed.put(key, info);
        }
        return probed.get(key);
    }

    static byte[] run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            process.getInputStream().transferTo(out);
            return process.waitFor() == 0 ? out.toByteArray() : new byte[0];
        } catch (IOException | InterruptedException e) {
            return new byte[0];
        }
    }

    @Override
    public void setDataSource(DataSource source) {
        path = path(source);
        super.setDataSource(source);
    }

    /** A descriptor has no path: what it reads from offset on is copied to a file of its own. */
    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        try (FileChannel in = new FileInputStream(fd).getChannel()) {
            File copy = File.createTempFile("media", ".mp4");
            copy.deleteOnExit();
            try (FileChannel out = new RandomAccessFile(copy, "rw").getChannel()) {
                in.transferTo(offset, Math.min(length, in.size() - offset), out);
            }
            setDataSource(DataSource.toDataSource(copy.getAbsolutePath()));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        int[] info = path == null ? null : probe(path);
        // Audio-only files give null for every key here, duration too; Android reports their
        // duration.
        if (info == null) return null;
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH: return String.valueOf(info[0]);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT: return String.valueOf(info[1]);
            case MediaMetadataRetriever.METADATA_KEY_DURATION: return String.valueOf(info[2]);
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO: return "yes";
            // Rotation, frame count and other keys give null here, where Android reports them for
            // a video.
            default: return null;
        }
    }

    /** The frame shown at timeUs, decoded by ffmpeg; null past the end or for a file with no video. */
    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        int[] info = path == null ? null : probe(path);
        if (info == null || timeUs / 1000 >= info[2]) return null;
        // The option is ignored; Android seeks as it says, such as to a sync frame.
        byte[] rgb = run("ffmpeg", "-v", "error", "-ss", String.valueOf(Math.max(0, timeUs) / 1e6), "-i", path,
                "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
        int width = info[0], height = info[1];
        if (rgb.length < width * height * 3) return null;
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = 0xff000000 | (rgb[3 * i] & 0xff) << 16 | (rgb[3 * i + 1] & 0xff) << 8 | (rgb[3 * i + 2] & 0xff);
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    /** The frame scaled to fit within the given size, keeping its aspect ratio. */
    @Implementation
    @Override
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        Bitmap frame = getFrameAtTime(timeUs, option);
        if (frame == null) return null;
        float scale = Math.min(dstWidth * 1f / frame.getWidth(), dstHeight * 1f / frame.getHeight());
        return Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                Math.max(1, Math.round(frame.getHeight() * scale)), true);
    }
}
