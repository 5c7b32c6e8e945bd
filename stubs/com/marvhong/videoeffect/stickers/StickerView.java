// A replacement for the videoeffect library's StickerView, written from its callers: drawable and text stickers
// drawn on a canvas; a tap selects one, a drag moves it, the round button at its top-right corner deletes it;
// while locked the view takes no touches and draws no selection; createBitmap() gives the sticker layer.
package com.marvhong.videoeffect.stickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class StickerView extends View {
    public interface OnStickerListener {
        void onSticker(Sticker sticker);
    }

    private final List<Sticker> stickers = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float buttonRadius;
    private Sticker current;
    private boolean locked;
    private float lastX, lastY;
    private OnStickerListener deleteListener, checkListener;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        buttonRadius = 10 * density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(density);
        buttonPaint.setStrokeWidth(2 * density);
    }

    public void setOnDeleteStickerListener(OnStickerListener listener) {
        deleteListener = listener;
    }

    public void setOnCheckStickerListener(OnStickerListener listener) {
        checkListener = listener;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        invalidate();
    }

    public Sticker getCurrentSticker() {
        return current;
    }

    /** Adds a sticker in the middle of the view (a removed one keeps its place) and selects it. */
    public void a(Sticker sticker) {
        if (!stickers.contains(sticker)) {
            if (!sticker.placed) {
                sticker.placed = true;
                sticker.x = (getWidth() - sticker.getWidth()) / 2;
                sticker.y = (getHeight() - sticker.getHeight()) / 2;
            }
            stickers.add(sticker);
        }
        current = sticker;
        invalidate();
    }

    /** Removes a sticker and tells the delete listener. */
    public void s(Sticker sticker) {
        if (stickers.remove(sticker) && deleteListener != null) deleteListener.onSticker(sticker);
        if (current == sticker) current = null;
        invalidate();
    }

    /** Removes every sticker. */
    public void t() {
        stickers.clear();
        current = null;
        invalidate();
    }

    /** Whether the view holds no sticker. */
    public boolean r() {
        return stickers.isEmpty();
    }

    /** The stickers alone, at the view's size. */
    public Bitmap createBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        drawStickers(new Canvas(bitmap));
        return bitmap;
    }

    private void drawStickers(Canvas canvas) {
        for (Sticker sticker : stickers) {
            canvas.save();
            canvas.translate(sticker.x, sticker.y);
            sticker.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStickers(canvas);
        if (current == null || locked) return;
        float right = current.x + current.getWidth(), bottom = current.y + current.getHeight();
        canvas.drawRect(current.x, current.y, right, bottom, borderPaint);
        buttonPaint.setStyle(Paint.Style.FILL);
        buttonPaint.setColor(Color.RED);
        canvas.drawCircle(right, current.y, buttonRadius, buttonPaint);
        buttonPaint.setColor(Color.WHITE);
        float d = buttonRadius / 2;
        canvas.drawLine(right - d, current.y - d, right + d, current.y + d, buttonPaint);
        canvas.drawLine(right - d, current.y + d, right + d, current.y - d, buttonPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (current != null && Math.hypot(x - current.x - current.getWidth(), y - current.y) <= buttonRadius * 1.5) {
                    Sticker deleted = current;
                    s(deleted);
                    return true;
                }
                current = null;
                for (int i = stickers.size() - 1; i >= 0; i--) {
                    if (stickers.get(i).contains(x, y)) {
                        current = stickers.get(i);
                        break;
                    }
                }
                invalidate();
                if (current == null) return false;
                if (checkListener != null) checkListener.onSticker(current);
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (current == null) return false;
                current.x += x - lastX;
                current.y += y - lastY;
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            default:
                return current != null;
        }
    }
}
