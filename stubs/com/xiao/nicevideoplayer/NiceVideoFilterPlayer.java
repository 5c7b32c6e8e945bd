// A replacement for the nicevideoplayer library's NiceVideoFilterPlayer, written from its callers: a video
// player view over android.media.MediaPlayer drawing into a TextureView, reporting its states to a controller.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.marvhong.videoeffect.l.g_2;

public class NiceVideoFilterPlayer extends FrameLayout implements TextureView.SurfaceTextureListener {
    // States handed to the controller's f(): 8 is sent once the video size is known.
    private static final int STATE_ERROR = -1, STATE_IDLE = 0, STATE_PREPARING = 1, STATE_PREPARED = 2,
            STATE_PLAYING = 3, STATE_PAUSED = 4, STATE_BUFFERING_PLAYING = 5, STATE_BUFFERING_PAUSED = 6,
            STATE_COMPLETED = 7, STATE_SIZE_KNOWN = 8;

    private final AudioManager audioManager;
    private final TextureView textureView;
    private Surface surface;
    private MediaPlayer mediaPlayer;
    private NoneVideoPlayerController controller;
    private String path;
    private int state = STATE_IDLE;
    private int videoWidth, videoHeight;
    private boolean sizeSent;

    public NiceVideoFilterPlayer(Context context) {
        this(context, null);
    }

    public NiceVideoFilterPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setController(NoneVideoPlayerController controller) {
        if (this.controller != null) {
            this.controller.a();
            removeView(this.controller);
        }
        this.controller = controller;
        controller.b = this;
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Sets the source and starts playing it. */
    public void setUpStart(String path) {
        this.path = path;
        open();
    }

    /** Drops the current source, then plays the new one from its start. */
    public void setUpResetStart(String path) {
        M();
        setUpStart(path);
    }

    private void open() {
        mediaPlayer = new MediaPlayer();
        videoWidth = videoHeight = 0;
        sizeSent = false;
        mediaPlayer.setOnPreparedListener(mp -> {
            setState(STATE_PREPARED);
            videoSize(mp.getVideoWidth(), mp.getVideoHeight());
            mp.start();
            setState(STATE_PLAYING);
        });
        mediaPlayer.setOnVideoSizeChangedListener((mp, w, h) -> videoSize(w, h));
        mediaPlayer.setOnCompletionListener(mp -> setState(STATE_COMPLETED));
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            setState(STATE_ERROR);
            return true;
        });
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                if (state == STATE_PLAYING) setState(STATE_BUFFERING_PLAYING);
                else if (state == STATE_PAUSED) setState(STATE_BUFFERING_PAUSED);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                if (state == STATE_BUFFERING_PLAYING) setState(STATE_PLAYING);
                else if (state == STATE_BUFFERING_PAUSED) setState(STATE_PAUSED);
            }
            return true;
        });
        try {
            mediaPlayer.setDataSource(path);
            if (surface != null) mediaPlayer.setSurface(surface);
            setState(STATE_PREPARING);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            setState(STATE_ERROR);
        }
    }

    private void videoSize(int width, int height) {
        if (width <= 0 || height <= 0) return;
        videoWidth = width;
        videoHeight = height;
        if (!sizeSent && state >= STATE_PREPARED) {
            sizeSent = true;
            if (controller != null) controller.f(STATE_SIZE_KNOWN);
        }
    }

    private void setState(int newState) {
        state = newState;
        if (controller != null) controller.f(newState);
    }

    /** Starts, resumes, or replays after the end or an error. */
    public void i() {
        if (path == null) return;
        if (mediaPlayer == null || state == STATE_IDLE || state == STATE_ERROR) {
            M();
            open();
        } else if (state == STATE_PAUSED || state == STATE_COMPLETED) {
            mediaPlayer.start();
            setState(STATE_PLAYING);
        } else if (state == STATE_BUFFERING_PAUSED) {
            mediaPlayer.start();
            setState(STATE_BUFFERING_PLAYING);
        }
    }

    public void pause() {
        if (state == STATE_PLAYING) {
            mediaPlayer.pause();
            setState(STATE_PAUSED);
        } else if (state == STATE_BUFFERING_PLAYING) {
            mediaPlayer.pause();
            setState(STATE_BUFFERING_PAUSED);
        }
    }

    public void seekTo(long position) {
        if (mediaPlayer != null && state >= STATE_PREPARED) mediaPlayer.seekTo((int) position);
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    /** Buffering while playing. */
    public boolean a() {
        return state == STATE_BUFFERING_PLAYING;
    }

    /** Buffering while paused. */
    public boolean n() {
        return state == STATE_BUFFERING_PAUSED;
    }

    public long getCurrentPosition() {
        return mediaPlayer != null && state >= STATE_PREPARED ? mediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return mediaPlayer != null && state >= STATE_PREPARED ? mediaPlayer.getDuration() : 0;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int volume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /** The source of the filter composer: the video being played; the caller sets the destination. */
    public g_2.Params getComproserParams() {
        g_2.Params params = new g_2.Params();
        params.srcPath = path;
        return params;
    }

    /** Releases the player. */
    public void M() {
        if (controller != null) controller.a();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        state = STATE_IDLE;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (mediaPlayer != null) mediaPlayer.setSurface(surface);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mediaPlayer != null) mediaPlayer.setSurface(null);
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
