// Device stand-in: the screen-capture service. Under Robolectric MediaProjectionManager has no
// system service behind it; this hands out a projection for an accepted capture request.
package device;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(MediaProjectionManager.class)
public class ShadowScreenCaptureManager {

    /** Like the system: a projection only for RESULT_OK with the returned data. */
    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        // Android also needs the granted projection inside the data.
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        return Shadow.newInstanceOf(MediaProjection.class);
    }
}
