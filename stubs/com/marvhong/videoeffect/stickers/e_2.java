// A replacement for the videoeffect library's text sticker `e_2`, written from its callers: a line of text in a
// colour, typeface and opacity.
package com.marvhong.videoeffect.stickers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class e_2 extends Sticker {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private int color = Color.BLACK;
    private Typeface typeface = Typeface.DEFAULT;

    public e_2(String text, float textSize) {
        this.text = text;
        paint.setTextSize(textSize);
        v();
    }

    /** The text. */
    public String s() {
        return text;
    }

    /** The colour. */
    public int t() {
        return color;
    }

    public void y(int color) {
        this.color = color;
    }

    /** The typeface. */
    public Typeface u() {
        return typeface;
    }

    /** Sets the typeface; v() then fits the size to it. */
    public void z(Typeface typeface) {
        this.typeface = typeface;
    }

    /** Measures the text again after a change of typeface. */
    public void v() {
        paint.setTypeface(typeface);
        width = paint.measureText(text);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        height = metrics.descent - metrics.ascent;
    }

    @Override
    protected void draw(Canvas canvas) {
        paint.setTypeface(typeface);
        paint.setColor(color);
        paint.setAlpha(alpha);
        canvas.drawText(text, 0, -paint.getFontMetrics().ascent, paint);
    }
}
