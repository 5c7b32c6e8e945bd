package lib.common.base.core.app;

import android.app.Application;

/**
 * Base of the app's Application; the app's own initialisation is in its onCreate.
 */
public class BaseApplication extends Application {
}
