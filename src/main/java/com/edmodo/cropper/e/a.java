package com.edmodo.cropper.e;

/**
 * One crop-ratio choice (the served cropper has no such class): its icon, whether the ratio is
 * fixed, and the ratio pair used with CropImageView.setAspectRatio.
 */
public class a {
    private final int icon;
    private final boolean fixed;
    private final int ratioX;
    private final int ratioY;

    /**
     * Without a ratio pair the ratio defaults to 1:1.
     */
    public a(int icon, boolean fixed) {
        this(icon, fixed, 1, 1);
    }

    public a(int icon, boolean fixed, int ratioX, int ratioY) {
        this.icon = icon;
        this.fixed = fixed;
        this.ratioX = ratioX;
        this.ratioY = ratioY;
    }

    /**
     * a() and b() give the ratio as x then y, e.g. 16 and 9 for a 16:9 choice.
     */
    public int a() {
        return ratioX;
    }

    public int b() {
        return ratioY;
    }

    public int c() {
        return icon;
    }

    public boolean d() {
        return fixed;
    }
}
