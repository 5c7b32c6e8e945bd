// Device stand-in: a virtual display that keeps the surface it feeds until released.
package device;

import android.hardware.display.VirtualDisplay;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VirtualDisplay.class)
public class ShadowScreenDisplay {
    private Surface surface;
    private boolean released;

    @Implementation
    protected Surface getSurface() {
        return surface;
    }

    @Implementation
    protected void setSurface(Surface surface) {
        this.surface = surface;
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
