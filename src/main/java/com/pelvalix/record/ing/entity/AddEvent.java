/*
 * One history entry whose eventType picks the meaningful field: 0 for videoPath, 1 for
 * drawableSticker, 2 for textSticker. A new instance is type 0 with no path. The setters switch
 * the type but keep the other fields, so only the field that matches the type describes the entry.
 */
package com.pelvalix.record.ing.entity;

import com.marvhong.videoeffect.stickers.b;
import com.marvhong.videoeffect.stickers.e_2;

/**
 * One entry of the editor's history: a video (type 0), a drawable sticker (type 1) or a text
 * sticker (type 2).
 */
public class AddEvent {
    private int eventType;
    private String videoPath;
    private b drawableSticker;
    private e_2 textSticker;

    public int getEventType() {
        return eventType;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        // Resets the type to 0 even when a sticker was set before.
        this.eventType = 0;
        this.videoPath = videoPath;
    }

    /**
     * Returns this for chaining, e.g. new AddEvent().addDrawableStickerEvent(s).
     */
    public AddEvent addDrawableStickerEvent(b sticker) {
        this.eventType = 1;
        this.drawableSticker = sticker;
        return this;
    }

    public AddEvent addTextStickerEvent(e_2 sticker) {
        this.eventType = 2;
        this.textSticker = sticker;
        return this;
    }

    public boolean isDrawableSticker() {
        return eventType == 1;
    }

    public boolean isTextSticker() {
        return eventType == 2;
    }

    public b getDrawableSticker() {
        return drawableSticker;
    }

    public e_2 getTextSticker() {
        return textSticker;
    }
}
