/*
 * Receives the result of the setqq script call and discards it through one shared INSTANCE.
 */
package com.pelvalix.record.ing.activity;

import android.webkit.ValueCallback;

final class QqScriptCallback implements ValueCallback<String> {
    public static final QqScriptCallback INSTANCE = new QqScriptCallback();

    QqScriptCallback() {
    }

    @Override
    public final void onReceiveValue(String str) {
    }
}
