package lib.media.projection;

/**
 * What MediaProjectionService records with: orientation hint, frame rate, size and the bitrate
 * factor (bits per pixel per second).
 */
public class RecordSettings {
    /** Frame rates, in the order of the labels of ary_frame. */
    public static final int[] FRAME_RATES = {15, 24, 30, 60};
    /** Width and height of each resolution, in the order of the labels of ary_ratio. */
    public static final int[][] SIZES = {{480, 854}, {720, 1280}, {1080, 1920}};

    /**
     * Stays 0 until setOrientation is called.
     */
    private int orientation;
    /**
     * Defaults: 30 fps, 720×1280 and a factor of 5.
     */
    private int frameRate = 30;
    private int width = 720;
    private int height = 1280;
    private int bitRateFactor = 5;

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Any value is accepted; FRAME_RATES lists the ones offered.
     */
    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    /**
     * The index runs 0–2 into SIZES, and anything else throws ArrayIndexOutOfBoundsException. The
     * sizes are portrait, width before height.
     */
    public void setResolution(int index) {
        this.width = SIZES[index][0];
        this.height = SIZES[index][1];
    }

    public void setBitRateFactor(int bitRateFactor) {
        this.bitRateFactor = bitRateFactor;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBitRateFactor() {
        return bitRateFactor;
    }
}
