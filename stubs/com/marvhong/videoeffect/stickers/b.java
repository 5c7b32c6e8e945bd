// A replacement for the videoeffect library's drawable sticker `b`, written from its callers.
package com.marvhong.videoeffect.stickers;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class b extends Sticker {
    private final Drawable drawable;

    public b(Drawable drawable, float width, float height) {
        this.drawable = drawable;
        this.width = width;
        this.height = height;
    }

    @Override
    protected void draw(Canvas canvas) {
        drawable.setBounds(0, 0, (int) width, (int) height);
        drawable.setAlpha(alpha);
        drawable.draw(canvas);
    }
}
