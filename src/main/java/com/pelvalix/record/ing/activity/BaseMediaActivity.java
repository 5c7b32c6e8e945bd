/*
 * Gives media-saving activities a source path read from the launching intent, a progress dialog
 * and a factory for save listeners. Each listener from createSaveListener moves its outcome to the
 * UI thread. On success it can scan the file into the media store, and on failure it removes the
 * file and its media entries. It then calls the supplied ResultCallback, sharing the
 * progressDialog field with showProgress and dismissProgress.
 */
package com.pelvalix.record.ing.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.doris.media.picker.model.MediaModel;
import com.pelvalix.record.ing.ad.BaseAdActivity;
import com.pelvalix.record.ing.h.BitmapUtils;
import com.pelvalix.record.ing.h.FileUtil;

public abstract class BaseMediaActivity extends BaseAdActivity {
    protected ProgressDialog progressDialog;
    protected String mediaPath;

    // 存储回调接口
    public interface ResultCallback {
        void success();
        /**
         * Without an override, a failure hands this callback to CallbackHelper.handleResult.
         */
        default void onFailure() {
            CallbackHelper.handleResult(this);
        }
    }

    /**
     * Shorthand for the three-argument form with notify true, so success dismisses progress and
     * scans the file.
     */
    public d.e_2 createSaveListener(String path, ResultCallback callback) {
        return createSaveListener(path, true, callback);
    }

    // 创建保存结果监听，处理成功与失败并回调
    protected d.e_2 createSaveListener(final String path, final boolean notify, final ResultCallback callback) {
        return new d.e_2() {
            @Override
            public void a(float progress) {
                System.out.println("progress: " + progress);
            }

            @Override
            public void onSuccess() {
                System.out.println("onSuccess: ");
                // Posted with runOnUiThread so the dialog, scan and callback run on the UI thread,
                // whichever thread reports the result.
                runOnUiThread(() -> handleSaveSuccess(notify, path, callback));
            }

            @Override
            public void b() {
                System.out.println("onFailure: ");
                runOnUiThread(() -> handleSaveFailure(path, callback));
            }

            // 处理保存成功的情况
            private void handleSaveSuccess(boolean notify, String path, ResultCallback callback) {
                // With notify false the progress dialog stays up and no media scan happens; the
                // callback still fires.
                if (notify) {
                    dismissProgress();
                    BitmapUtils.scanMediaFile(getApplicationContext(), path);
                }

                if (callback != null) {
                    callback.success();
                }
            }

            // 处理保存失败的情况
            private void handleSaveFailure(String path, ResultCallback callback) {
                dismissProgress();

                // Runs whatever notify was: both the image and the video entry for path are
                // removed, then the file itself.
                BitmapUtils.deleteImageEntry(getApplicationContext(), path);
                BitmapUtils.deleteVideoEntry(getApplicationContext(), path);
                FileUtil.deleteFile(path);

                Toast.makeText(getApplicationContext(), "保存失败！", Toast.LENGTH_SHORT).show();

                if (callback != null) {
                    callback.onFailure();
                }
            }
        };
    }


    /**
     * 加载传递过来的文件路径
     *
     * @return 返回是否加载成功
     */
    protected boolean loadMediaPath() {
        Intent intent = getIntent();
        MediaModel mediaModel = intent.getParcelableExtra("MediaModel1");
        String filePath = mediaModel.getPath();
        // isEmpty is true for both null and "", and in that case mediaPath keeps its previous
        // value.
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        mediaPath = filePath;
        return true;
    }

    protected void showProgress(String message) {
        progressDialog = ProgressDialog.show(this, null, message);
    }

    protected void dismissProgress() {
        // The field is cleared only after a dismiss, so a dialog that is no longer showing keeps
        // its reference.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
