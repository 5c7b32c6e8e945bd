// A stand-in for the videoeffect library's sticker base, written from its callers: one item on a StickerView,
// placed by its top-left corner, with an opacity (0-255).
package com.marvhong.videoeffect.stickers;

import android.graphics.Canvas;

public abstract class Sticker {
    float x, y;
    float width, height;
    int alpha = 255;
    boolean placed;

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** Draws the sticker at (0, 0); the view translates the canvas to its place. */
    protected abstract void draw(Canvas canvas);

    /** The opacity, 0-255. */
    public int r() {
        return alpha;
    }

    /** Sets the opacity, 0-255. */
    public void w(int alpha) {
        this.alpha = alpha;
    }

    boolean contains(float px, float py) {
        return px >= x && px <= x + getWidth() && py >= y && py <= y + getHeight();
    }
}
