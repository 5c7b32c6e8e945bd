/*
 * Receives the result of the setVipContent script call and discards it through one shared
 * INSTANCE.
 */
package com.pelvalix.record.ing.activity;

import android.webkit.ValueCallback;

final class VipScriptCallback implements ValueCallback<String> {
    public static final VipScriptCallback INSTANCE = new VipScriptCallback();

    VipScriptCallback() {
    }

    @Override
    public final void onReceiveValue(String str) {
    }
}
