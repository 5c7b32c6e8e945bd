/*
 * Receives the result of the textModify script call and ignores it; one shared INSTANCE is reused.
 */
package com.pelvalix.record.ing.activity;

import android.webkit.ValueCallback;

final class AppNameScriptCallback implements ValueCallback<String> {
    public static final AppNameScriptCallback INSTANCE = new AppNameScriptCallback();

    AppNameScriptCallback() {
    }

    @Override
    public final void onReceiveValue(String str) {
    }
}
