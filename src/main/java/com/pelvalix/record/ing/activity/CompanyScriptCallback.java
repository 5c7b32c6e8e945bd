/*
 * Receives the result of the setCompany script call and ignores it; one shared INSTANCE serves
 * every call.
 */
package com.pelvalix.record.ing.activity;

import android.webkit.ValueCallback;

final class CompanyScriptCallback implements ValueCallback<String> {
    public static final CompanyScriptCallback INSTANCE = new CompanyScriptCallback();

    CompanyScriptCallback() {
    }

    @Override
    public final void onReceiveValue(String str) {
    }
}
