// A replacement for the videoeffect library's sticker helper `d_2`, written from its callers: builds a drawable
// or text sticker, adds it to a StickerView and hands it to the callback.
package com.marvhong.videoeffect.stickers;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

public final class d_2 {
    public interface a {
        void a(b sticker);

        void b(e_2 sticker);
    }

    private d_2() {
    }

    /** Adds the drawable resource as a sticker, at its own size or 100dp, at most half the view. */
    public static void a(StickerView view, int drawableRes, a callback) {
        Drawable drawable = ContextCompat.getDrawable(view.getContext(), drawableRes);
        float side = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, view.getResources().getDisplayMetrics());
        float width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : side;
        float height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : side;
        float max = Math.min(view.getWidth(), view.getHeight()) / 2f;
        float scale = max > 0 && Math.max(width, height) > max ? max / Math.max(width, height) : 1;
        b sticker = new b(drawable, width * scale, height * scale);
        view.a(sticker);
        callback.a(sticker);
    }

    /** Adds the text as a 24sp sticker in the colour, typeface and opacity (0-255) given. */
    public static void b(StickerView view, String text, int color, Typeface typeface, int alpha, a callback) {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        e_2 sticker = new e_2(text, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, metrics));
        sticker.y(color);
        sticker.z(typeface);
        sticker.v();
        sticker.w(alpha);
        view.a(sticker);
        callback.b(sticker);
    }
}
