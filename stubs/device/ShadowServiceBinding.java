// Device stand-in: the system's binding of the app's own services. Robolectric's bindService
// answers with no binder; here binding creates the service (once while bound), hands its binder to
// the connection on the main looper, and the last unbind destroys it, as on a device.
package device;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceBinding extends ShadowContextImpl {
    private static final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
    private static final Map<ServiceConnection, ComponentName> connections = new HashMap<>();
    private static Object application;

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Class<? extends Service> serviceClass = ownService(intent);
        if (serviceClass == null) {
            return super.bindService(intent, connection, flags);
        }
        ComponentName name = intent.getComponent();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            // The service is created whatever the flags say, while Android creates it only when
            // BIND_AUTO_CREATE is set.
            controller = Robolectric.buildService(serviceClass, intent).create();
            running.put(name, controller);
        }
        // onBind runs on every bind here; Android calls it once per intent and hands later clients
        // the cached binder.
        IBinder binder = controller.get().onBind(intent);
        connections.put(connection, name);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connections.get(connection) == name) {
                connection.onServiceConnected(name, binder);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        ComponentName name = connections.remove(connection);
        if (name == null) {
            super.unbindService(connection);
            return;
        }
        if (!connections.containsValue(name)) {
            running.remove(name).destroy();
        }
    }

    /** The app's own service class the intent names, or null. */
    @SuppressWarnings("unchecked")
    private static Class<? extends Service> ownService(Intent intent) {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            running.clear();
            connections.clear();
        }
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return null;
        }
        try {
            Class<?> cls = Class.forName(component.getClassName(), false, ShadowServiceBinding.class.getClassLoader());
            return Service.class.isAssignableFrom(cls) ? (Class<? extends Service>) cls : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
