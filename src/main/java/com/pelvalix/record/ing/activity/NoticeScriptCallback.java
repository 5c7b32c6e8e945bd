/*
 * Receives the result of the setNotice script call and discards it through one shared INSTANCE.
 */
package com.pelvalix.record.ing.activity;

import android.webkit.ValueCallback;

final class NoticeScriptCallback implements ValueCallback<String> {
    public static final NoticeScriptCallback INSTANCE = new NoticeScriptCallback();

    NoticeScriptCallback() {
    }

    @Override
    public final void onReceiveValue(String str) {
    }
}
