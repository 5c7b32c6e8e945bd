// Device stand-in: a screen projection whose virtual displays are plain records of the surface
// they feed (no real screen to mirror under Robolectric).
package device;

import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(MediaProjection.class)
public class ShadowScreenProjection {
    private boolean stopped;

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                  Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        VirtualDisplay display = Shadow.newInstanceOf(VirtualDisplay.class);
        ((ShadowScreenDisplay) Shadow.extract(display)).setSurface(surface);
        ((ShadowScreenDisplay) Shadow.extract(display)).resize(width, height, dpi);
        return display;
    }

    @Implementation
    protected void stop() {
        // Unlike Android, registered callbacks get no onStop here.
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
