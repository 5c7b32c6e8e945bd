package com.pelvalix.record.ing.util.upload;

/**
 * Result of an upload, on the main thread; null when it failed.
 */
public interface UploadCallback<T> {
    /**
     * Called once per batch on the main thread; null means at least one upload failed.
     */
    void onResult(T result);
}
