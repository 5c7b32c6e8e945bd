// A replacement for the video-edit library's result listener `d.e_2`, written from its callers.
package d;

public interface e_2 {
    /** Progress, 0 to 1. */
    void a(float progress);

    void onSuccess();

    /** Failure. */
    void b();
}
