// A replacement for IndicatorSeekBar (com.warkiz.widget): a SeekBar whose positions are ticks,
// with a text drawn under each tick (its value when no tick texts are given). Only the members the app uses.
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

public class IndicatorSeekBar extends SeekBar {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String[] tickTexts;

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
    }

    /** One tick per text: the progress runs from 0 to texts.length - 1. */
    public void customTickTexts(String[] texts) {
        tickTexts = texts;
        // Unlike the library's customTickTexts, which only relabels the existing ticks, this also
        // sets the tick count.
        setMax(texts.length - 1);
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int ticks = tickTexts == null ? getMax() - getMin() + 1 : tickTexts.length;
        if (ticks < 2) {
            return;
        }
        float left = getPaddingLeft();
        float span = getWidth() - getPaddingLeft() - getPaddingRight();
        float y = getHeight() - textPaint.descent();
        for (int i = 0; i < ticks; i++) {
            String text = tickTexts == null ? String.valueOf(getMin() + i) : tickTexts[i];
            canvas.drawText(text, left + span * i / (ticks - 1), y, textPaint);
        }
    }
}
