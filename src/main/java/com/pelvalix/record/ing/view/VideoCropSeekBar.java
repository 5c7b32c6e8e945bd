/*
 * A custom view that draws the video's frames side by side and, when seekable, two white handles
 * with the area outside them dimmed. The handles are kept as fractions of the width in left and
 * right. Touches and moveHandle change them, and the getters scale them by maxInterval. Frames
 * arrive from VideoThumbnails one at a time and are added on the UI thread, so the strip fills in
 * as extraction goes on. refreshView resets the handles and frames, and noSeekView turns off
 * handles and touch.
 */
package com.pelvalix.record.ing.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelvalix.record.ing.h.VideoThumbnails;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * Strip of the video's frames (one a second) with two handles choosing a section; the section
 * bounds are read in milliseconds. noSeekView shows the frames without handles.
 */
public class VideoCropSeekBar extends View {

    public interface OnSectionChange {
        void onChange(long leftMs, long rightMs);
    }

    /** The least distance between the handles, as a fraction of the width. */
    private static final float MIN_GAP = 0.05f;

    /**
     * Written only through post() and read in onDraw, so the list is touched only on the UI
     * thread.
     */
    private final List<Bitmap> frames = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stays 0 until setCropMaxInterval is called, and both getters return 0 until then.
     */
    private long maxInterval;
    /**
     * left and right are width fractions with 0 <= left <= right - MIN_GAP and right <= 1 after
     * any moveHandle.
     */
    private float left = 0f;
    private float right = 1f;
    private boolean seekable = true;
    private boolean draggingLeft;
    private OnSectionChange onSectionChange;

    public VideoCropSeekBar(Context context) {
        super(context);
    }

    public VideoCropSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refreshView() {
        frames.clear();
        left = 0f;
        right = 1f;
        seekable = true;
        invalidate();
    }

    public void noSeekView() {
        seekable = false;
        invalidate();
    }

    public void setVideoUri(Uri uri) {
        // The frame callback is a Kotlin function type, so it must return Unit.INSTANCE.
        VideoThumbnails.INSTANCE.extractFrames(uri.toString(), frame -> {
            post(() -> {
                frames.add(frame);
                invalidate();
            });
            return Unit.INSTANCE;
        });
    }

    public void setCropMaxInterval(long maxInterval) {
        this.maxInterval = maxInterval;
    }

    public void setOnSectionChange(OnSectionChange onSectionChange) {
        this.onSectionChange = onSectionChange;
    }

    public long getLeftSlideSecond() {
        // Scales the fraction by maxInterval and truncates, e.g. left 0.25 with maxInterval 60000
        // gives 15000.
        return (long) (left * maxInterval);
    }

    public long getRightSlideSecond() {
        return (long) (right * maxInterval);
    }

    /** Moves a handle to a fraction of the width, kept inside the strip and MIN_GAP from the other. */
    public void moveHandle(boolean leftHandle, float fraction) {
        // Clamps the fraction to [0,1] first, so a finger dragged past either edge stops the
        // handle at that edge.
        fraction = Math.max(0f, Math.min(1f, fraction));
        if (leftHandle) {
            // The left handle may not pass MIN_GAP before right: with right 0.5, a fraction of
            // 0.48 leaves left at 0.45.
            left = Math.min(fraction, right - MIN_GAP);
        } else {
            right = Math.max(fraction, left + MIN_GAP);
        }
        invalidate();
        if (onSectionChange != null) {
            onSectionChange.onChange(getLeftSlideSecond(), getRightSlideSecond());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before layout the width is 0 and the division below would not be a finite number, so
        // touches are refused.
        if (!seekable || getWidth() == 0) {
            return false;
        }
        float fraction = event.getX() / getWidth();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Picks the nearer handle only on ACTION_DOWN and keeps it for the rest of the
            // gesture; an exact tie goes to the right handle.
            draggingLeft = Math.abs(fraction - left) < Math.abs(fraction - right);
        }
        // Every event of the gesture, including the final UP, moves the chosen handle and notifies
        // the listener.
        moveHandle(draggingLeft, fraction);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (!frames.isEmpty()) {
            // Each frame is stretched to an equal share of the width, e.g. 10 frames on 1080 px
            // get 108 px each, so the strip widens its frames as fewer are loaded.
            float frameWidth = (float) w / frames.size();
            for (int i = 0; i < frames.size(); i++) {
                canvas.drawBitmap(frames.get(i), null, new RectF(i * frameWidth, 0, (i + 1) * frameWidth, h), null);
            }
        }
        if (!seekable) {
            return;
        }
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, left * w, h, paint);
        canvas.drawRect(right * w, 0, w, h, paint);
        paint.setColor(Color.WHITE);
        // Handle width is w/60 but at least 4 px, e.g. 18 px on a 1080-px view.
        int handle = Math.max(4, w / 60);
        // The left handle extends rightwards from left*w and the right one leftwards from right*w,
        // so both stay inside the chosen section.
        canvas.drawRect(new Rect((int) (left * w), 0, (int) (left * w) + handle, h), paint);
        canvas.drawRect(new Rect((int) (right * w) - handle, 0, (int) (right * w), h), paint);
    }
}
