package com.pelvalix.record.ing.activity;

import android.webkit.ValueCallback;

/**
 * Ignores the result of the setVipContent script; only one shared instance is needed.
 */
final class VipScriptCallback<T> implements ValueCallback<String> {
    public static final VipScriptCallback INSTANCE = new VipScriptCallback<String>();

    VipScriptCallback() {
    }

    @Override
    public final void onReceiveValue(String str) {
    }
}
