package com.pelvalix.record.ing.entity;

/**
 * Recording settings. ratio, fps and orientation index the arrays ary_ratio, ary_frame and
 * ary_orientation; codeRatio is in Mbps; sound and mkVoice are stream volumes.
 */
public class RecordParams {
    /**
     * Defaults: index 1 of ary_ratio, 5 Mbps, index 2 of ary_frame, index 0 of ary_orientation,
     * sound 4, mkVoice 8.
     */
    private int ratio = 1;
    private int codeRatio = 5;
    private int fps = 2;
    private int orientation = 0;
    private int sound = 4;
    private int mkVoice = 8;

    public RecordParams() {
    }

    /**
     * Values are stored as given; indexes are not checked against the array lengths.
     */
    public RecordParams(int ratio, int codeRatio, int fps, int orientation, int sound, int mkVoice) {
        this.ratio = ratio;
        this.codeRatio = codeRatio;
        this.fps = fps;
        this.orientation = orientation;
        this.sound = sound;
        this.mkVoice = mkVoice;
    }

    public int getRatio() {
        return ratio;
    }

    public int getCodeRatio() {
        return codeRatio;
    }

    public int getFps() {
        return fps;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getSound() {
        return sound;
    }

    public int getMkVoice() {
        return mkVoice;
    }
}
