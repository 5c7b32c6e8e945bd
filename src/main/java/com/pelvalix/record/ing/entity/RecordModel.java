package com.pelvalix.record.ing.entity;

import org.litepal.crud.LitePalSupport;

/**
 * A saved video: a screen recording (videoType 0) or an edited work (videoType 1).
 */
public class RecordModel extends LitePalSupport {
    /**
     * LitePal maps each field to a column, so renaming a field changes the stored table.
     */
    private String videoPath;
    private int videoType;

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public int getVideoType() {
        return videoType;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }
}
