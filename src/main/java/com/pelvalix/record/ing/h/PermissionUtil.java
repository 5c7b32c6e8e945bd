/*
 * Runs runtime permission requests for an activity or a fragment and records, in a preferences
 * file named "permissions", which permissions have already led to the refusal dialog.
 * checkPermissions runs first: if a recorded permission makes g.d.a.j_2.d return false, a toast is
 * shown and the request is not started. Otherwise a j_2 request is built with the permissions and
 * a callback. The callback calls onGranted when its method a gets all as true. In the other cases
 * it shows the settings dialog at most once per request and records the listed permissions, so
 * later calls run those permissions through the j_2.d check.
 */
package com.pelvalix.record.ing.h;

import android.app.Activity;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.pelvalix.record.ing.App;

import g.d.a.d_2;

import java.util.List;

public class PermissionUtil {

    public interface PermissionCallback {
        void onGranted();
    }

    /**
     * Returns the preferences wrapper for the callback to use, or null to mean the request must
     * not start. Only permissions recorded as true are checked; an unrecorded one, or an empty or
     * null array, passes straight through.
     */
    private static SharedPrefs checkPermissions(String... permissions) {
        SharedPrefs sharedPrefs = new SharedPrefs(App.getInstance(), "permissions");
        if (permissions != null && permissions.length > 0) {
            for (String permission : permissions) {
                if (sharedPrefs.getBoolean(permission, false)) {
                    if (!g.d.a.j_2.d(App.getInstance(), permission)) {
                        Toast.makeText(App.getInstance(), "相关权限被拒绝，该功能无法正常使用，请到设置界面开启权限", Toast.LENGTH_SHORT).show();
                        return null;
                    }
                }
            }
        }
        return sharedPrefs;
    }

    public static void requestPermissions(Activity activity, PermissionCallback callback, String... permissions) {
        SharedPrefs sharedPrefs = checkPermissions(permissions);
        if (sharedPrefs == null) {
            return;
        }
        g.d.a.j_2 request = g.d.a.j_2.p(activity);
        request.g(permissions);
        request.h(new d_2() {

                    // Per-request flag that limits the dialog and the recording to one time, even
                    // when both callback methods fire for the same request.
                    boolean shown = false;

                    @Override
                    public void a(List<String> permissions, boolean all) {
                        // When all is true, only the callback runs and nothing is recorded; when
                        // it is false, whichever permissions are passed in get recorded.
                        if (all) {
                            if (callback != null) {
                                callback.onGranted();
                            }
                        } else if (!shown) {
                            showRationaleDialog(activity, permissions);
                            shown = true;
                            for (String permission : permissions) {
                                sharedPrefs.putBoolean(permission, true);
                            }
                        }
                    }

                    @Override
                    public void b(List<String> permissions, boolean never) {
                        if (!shown) {
                            showRationaleDialog(activity, permissions);
                            shown = true;
                            for (String permission : permissions) {
                                sharedPrefs.putBoolean(permission, true);
                            }
                        }
                    }
                });
    }

    /**
     * Same flow as requestPermissions, but the request starts from the fragment through j_2.q and
     * uses the fragment version of the dialog.
     */
    public static void requestPermissionsForFragment(Fragment fragment, PermissionCallback callback, String... permissions) {
        SharedPrefs sharedPrefs = checkPermissions(permissions);
        if (sharedPrefs == null) {
            return;
        }
        g.d.a.j_2 request = g.d.a.j_2.q(fragment);
        request.g(permissions);
        request.h(new d_2() {

                    boolean shown = false;

                    @Override
                    public void a(List<String> permissions, boolean all) {
                        if (all) {
                            if (callback != null) {
                                callback.onGranted();
                            }
                        } else if (!shown) {
                            showRationaleDialogForFragment(fragment, permissions);
                            shown = true;
                            for (String permission : permissions) {
                                sharedPrefs.putBoolean(permission, true);
                            }
                        }
                    }

                    @Override
                    public void b(List<String> permissions, boolean never) {
                        if (!shown) {
                            showRationaleDialogForFragment(fragment, permissions);
                            shown = true;
                            for (String permission : permissions) {
                                sharedPrefs.putBoolean(permission, true);
                            }
                        }
                    }
                });
    }

    private static void showRationaleDialog(Activity activity, List<String> permissions) {
        QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(activity);
        builder.setMessage("未授予相关权限，功能无法正常使用，是否去授权？");
        // Choosing no only closes the dialog, so the flags already written stay set; choosing yes
        // passes the same permission list to j_2.k with the activity.
        builder.addAction("否", (dialog, index) -> dialog.dismiss());
        builder.addAction("是", (dialog, index) -> {
            dialog.dismiss();
            g.d.a.j_2.k(activity, permissions);
        });
        builder.show();
    }

    private static void showRationaleDialogForFragment(Fragment fragment, List<String> permissions) {
        // fragment.getContext() is read when the dialog is built, so the fragment has to be
        // attached at that moment.
        QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(fragment.getContext());
        builder.setMessage("未授予相关权限，功能无法正常使用，是否去授权？");
        builder.addAction("否", (dialog, index) -> dialog.dismiss());
        builder.addAction("是", (dialog, index) -> {
            dialog.dismiss();
            g.d.a.j_2.n(fragment, permissions);
        });
        builder.show();
    }
}
