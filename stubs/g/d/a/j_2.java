// A replacement for the permission library's request builder: d(..) tells whether a permission is granted
// (MANAGE_EXTERNAL_STORAGE as all-files access), p(activity)/q(fragment).g(perms).h(callback) asks for the
// missing ones through the activity's result registry, j/k/n open the settings page where they are granted.
package g.d.a;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class j_2 {
    private static final String MANAGE = Manifest.permission.MANAGE_EXTERNAL_STORAGE;
    private static final AtomicInteger KEYS = new AtomicInteger();
    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();

    private j_2(Activity activity) {
        this.activity = activity;
    }

    public static j_2 p(Activity activity) {
        return new j_2(activity);
    }

    public static j_2 q(Fragment fragment) {
        return new j_2(fragment.requireActivity());
    }

    private static boolean allFiles() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean d(Context context, String permission) {
        if (MANAGE.equals(permission)) {
            return allFiles() ? Environment.isExternalStorageManager(Environment.getExternalStorageDirectory())
                    : d(context, Manifest.permission.READ_EXTERNAL_STORAGE) && d(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public j_2 g(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    /** Asks for the missing permissions (all-files access on its settings page first), then reports. */
    public void h(d_2 callback) {
        List<String> normal = new ArrayList<>();
        for (String permission : permissions) {
            if (d(activity, permission)) continue;
            if (!MANAGE.equals(permission)) normal.add(permission);
            else if (!allFiles()) normal.addAll(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        }
        Runnable askNormal = () -> {
            if (normal.isEmpty()) report(callback);
            else launch(new ActivityResultContracts.RequestMultiplePermissions(), normal.toArray(new String[0]), result -> report(callback));
        };
        if (permissions.contains(MANAGE) && allFiles() && !d(activity, MANAGE)) {
            launch(new ActivityResultContracts.StartActivityForResult(), settingsIntent(activity, Collections.singletonList(MANAGE)),
                    result -> askNormal.run());
        } else {
            askNormal.run();
        }
    }

    @SuppressWarnings("unchecked")
    private <I, O> void launch(ActivityResultContract<I, O> contract, I input, ActivityResultCallback<O> next) {
        ActivityResultLauncher<I>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register("g.d.a.j_2#" + KEYS.incrementAndGet(), contract, result -> {
            launcher[0].unregister();
            next.onActivityResult(result);
        });
        launcher[0].launch(input);
    }

    private void report(d_2 callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        boolean never = false;
        for (String permission : permissions) {
            if (d(activity, permission)) {
                granted.add(permission);
            } else {
                denied.add(permission);
                never |= !MANAGE.equals(permission) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (!denied.isEmpty()) callback.b(denied, never);
        if (!granted.isEmpty()) callback.a(granted, denied.isEmpty());
    }

    private static Intent settingsIntent(Context context, List<String> permissions) {
        Uri uri = Uri.parse("package:" + context.getPackageName());
        if (permissions != null && permissions.contains(MANAGE) && allFiles()) {
            return new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
        }
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
    }

    /** Opens the page where the storage permission (all-files access) is granted. */
    public static void j(Activity activity) {
        k(activity, Collections.singletonList(MANAGE));
    }

    public static void k(Activity activity, List<String> permissions) {
        activity.startActivity(settingsIntent(activity, permissions));
    }

    public static void n(Fragment fragment, List<String> permissions) {
        fragment.startActivity(settingsIntent(fragment.requireContext(), permissions));
    }
}
