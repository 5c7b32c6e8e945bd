// Device stand-in: a virtual display that keeps its size and the surface it feeds until released.
package device;

import android.hardware.display.VirtualDisplay;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VirtualDisplay.class)
public class ShadowScreenDisplay {
    private Surface surface;
    private boolean released;
    private int width;
    private int height;

    @Implementation
    protected Surface getSurface() {
        return surface;
    }

    @Implementation
    protected void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Implementation
    protected void resize(int width, int height, int densityDpi) {
        // densityDpi is ignored here, whereas VirtualDisplay.resize also changes the display's
        // density.
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Implementation
    protected void release() {
        released = true;
        surface = null;
    }

    public boolean isReleased() {
        return released;
    }
}
