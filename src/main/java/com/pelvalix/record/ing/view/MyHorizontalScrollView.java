package com.pelvalix.record.ing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view that reports whether the user is dragging, a fling is running or the
 * scroll has come to rest, with the scroll position.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

    /**
     * TOUCH_SCROLL while the finger moves, FLING while the view keeps moving after release, IDLE
     * once it stops.
     */
    public enum ScrollType {IDLE, TOUCH_SCROLL, FLING}

    public interface ScrollViewListener {
        void onScrollChanged(ScrollType scrollType, int scrollX);
    }

    private ScrollViewListener scrollViewListener;
    /**
     * Position at the previous check; a check that finds the same value means scrolling has
     * stopped.
     */
    private int lastScrollX;

    // Every 50 ms after the finger lifts: a moved position is a fling, an unchanged one is rest.
    private final Runnable scrollCheck = new Runnable() {
        @Override
        public void run() {
            // IDLE is reported once and polling ends; otherwise FLING is reported and the check
            // runs again 50 ms later.
            if (getScrollX() == lastScrollX) {
                report(ScrollType.IDLE);
            } else {
                lastScrollX = getScrollX();
                report(ScrollType.FLING);
                postDelayed(this, 50);
            }
        }
    };

    public MyHorizontalScrollView(Context context) {
        super(context);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        this.scrollViewListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // A new drag cancels any pending check, so no FLING or IDLE from the earlier
                // gesture arrives mid-drag.
                removeCallbacks(scrollCheck);
                report(ScrollType.TOUCH_SCROLL);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Records the release position so the first check compares against it.
                lastScrollX = getScrollX();
                postDelayed(scrollCheck, 50);
                break;
        }
        // Always handed on, so the view still scrolls; this override only observes.
        return super.onTouchEvent(ev);
    }

    private void report(ScrollType type) {
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(type, getScrollX());
        }
    }
}
