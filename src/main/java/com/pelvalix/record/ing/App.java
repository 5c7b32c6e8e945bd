/*
 * Sets up the application process and hands out storage directories. onCreate stores the instance
 * in a static field and then initialises HttpConfig, the LitePal database and Umeng
 * pre-initialisation, in that order. Each path getter builds a directory path, creates it through
 * FileUtil, logs the result and returns the path.
 */
package com.pelvalix.record.ing;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import com.pelvalix.record.ing.h.FileUtil;
import com.pelvalix.record.ing.h.HttpConfig;
import com.umeng.commonsdk.UMConfigure;

import lib.common.base.core.app.BaseApplication;

import org.litepal.LitePal;

@SuppressLint("SdCardPath")
public class App extends BaseApplication {
    private final static String TAG = App.class.getSimpleName();
    /**
     * Set in onCreate, so getInstance returns null before then, and getCacheTempPath, which reads
     * this field, needs onCreate to have run.
     */
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    /**
     * Joins the parts with no separator; a null or empty varargs array logs an empty message.
     */
    private void logDebug(String... messages) {
        StringBuilder stringBuilder = new StringBuilder();
        if (messages != null && messages.length > 0) {
            for (String message : messages) {
                stringBuilder.append(message);
            }
        }
        Log.d(TAG, stringBuilder.toString());
    }

    /**
     * Each path getter calls FileUtil.makeDirs on every call and logs its result, so the directory
     * is created or checked each time before the path is returned.
     */
    public String getCacheTempPath() {
        String path = "/data/data/" + instance.getPackageName() + "/cache/temp";
        logDebug("getCacheTempPath(): ", path, FileUtil.makeDirs(path));
        return path;
    }


    public String getCoachVideoPath() {
        String path = getExternalCacheDir().getAbsolutePath() + "/video";
        logDebug("getCoachVideoPath(): ", path, FileUtil.makeDirs(path));
        return path;
    }

    public String getVideoPath() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/" + getText(R.string.app_name);
        logDebug("getVideoPath(): ", path, FileUtil.makeDirs(path));
        return path;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        HttpConfig.init(this);
        LitePal.initialize(this);
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", getString(R.string.channel));
    }
}
