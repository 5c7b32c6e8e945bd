// A replacement for the video-edit library's source video `d.d_2`, written from its callers: a file, optionally
// clipped to a time span and cropped to a rectangle in video pixels.
package d;

public class d_2 {
    final String path;
    float start, duration = -1;
    int cropWidth, cropHeight, cropX, cropY;
    boolean cropped;

    public d_2(String path) {
        this.path = path;
    }

    /** Keeps duration seconds from start (seconds). */
    public void a(float start, float duration) {
        this.start = Math.max(0, start);
        this.duration = duration;
    }

    /** Keeps the width x height rectangle whose top-left corner is (x, y), in video pixels. */
    public void b(float width, float height, float x, float y) {
        cropWidth = (int) width;
        cropHeight = (int) height;
        cropX = Math.max(0, (int) x);
        cropY = Math.max(0, (int) y);
        cropped = true;
    }
}
