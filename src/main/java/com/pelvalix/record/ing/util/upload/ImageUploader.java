package com.pelvalix.record.ing.util.upload;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads images one by one to the app's server (api/uploadImage, multipart field "file"); the reply's obj is
 * the stored image's address.
 */
public final class ImageUploader {
    private static final ImageUploader INSTANCE = new ImageUploader();
    /**
     * One client is shared by every upload.
     */
    private final OkHttpClient client = new OkHttpClient();

    private ImageUploader() {
    }

    public static ImageUploader getInstance() {
        return INSTANCE;
    }

    /** Calls back with the addresses in the order of paths, or with null when any upload fails. */
    public void uploadImages(List<String> paths, UploadCallback<List<String>> callback) {
        // Copied so that changes the caller makes to paths afterwards do not affect the running
        // uploads.
        final List<String> files = new ArrayList<>(paths);
        final Handler main = new Handler(Looper.getMainLooper());
        // Background thread because execute() blocks; the files go up one at a time, in order.
        new Thread(() -> {
            List<String> urls = new ArrayList<>();
            for (String path : files) {
                String url = upload(new File(path));
                // Stops at the first failure, and addresses already received are discarded. An
                // empty path list yields an empty list, not null.
                if (url == null) {
                    urls = null;
                    break;
                }
                urls.add(url);
            }
            final List<String> result = urls;
            // The result is posted to the main thread, as UploadCallback promises.
            main.post(() -> callback.onResult(result));
        }).start();
    }

    private String upload(File file) {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.get("application/octet-stream")))
                .build();
        // The base must end with "/", since "api/uploadImage" is appended to it directly.
        String base = System.getProperty("server.url", "http://127.0.0.1:8765/");
        Request request = new Request.Builder().url(base + "api/uploadImage").post(body).build();
        try (Response response = client.newCall(request).execute()) {
            // The body is parsed before the status check, so a non-JSON error page throws and
            // lands in the catch as a failure.
            JsonObject reply = JsonParser.parseString(response.body().string()).getAsJsonObject();
            // Both an HTTP success status and a JSON code of 200 are required.
            if (response.isSuccessful() && reply.get("code").getAsInt() == 200) {
                return reply.get("obj").getAsString();
            }
        } catch (Exception e) {
            // unreadable file, no server or a bad reply: the upload failed
        }
        return null;
    }
}
