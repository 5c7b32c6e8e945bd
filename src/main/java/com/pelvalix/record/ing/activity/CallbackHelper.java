/*
 * Receives the callback from the default onFailure and takes no action.
 */
package com.pelvalix.record.ing.activity;

public final class CallbackHelper {
    public static void handleResult(BaseMediaActivity.ResultCallback callback) {

    }
}
