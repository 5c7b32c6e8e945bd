// Device stand-in: the media decoder behind MediaPlayer. A file's video size and duration are read from the file
// itself (ShadowVideoRetriever's ffprobe); a file with no readable video is refused as the device refuses it.
package device;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@Implements(MediaPlayer.class)
public class ShadowVideoPlayer extends ShadowMediaPlayer {
    private int[] info;

    @Override
    public void setDataSource(DataSource source) throws IOException {
        info = ShadowVideoRetriever.probe(ShadowVideoRetriever.path(source));
        // Audio-only files are refused too; Android's MediaPlayer plays them.
        if (info == null) throw new IOException("no readable video: " + source);
        // Like a device decoder, it takes a moment to prepare: the screen is laid out by then.
        addMediaInfo(source, new MediaInfo(info[2], 200));
        super.setDataSource(source);
    }

    @Implementation
    @Override
    protected int getVideoWidth() {
        return info == null ? 0 : info[0];
    }

    @Implementation
    @Override
    protected int getVideoHeight() {
        return info == null ? 0 : info[1];
    }
}
