/*
 * Thin wrapper that reads and writes boolean values in one named private SharedPreferences file,
 * fetching that file from the context on every call.
 */
package com.pelvalix.record.ing.h;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {
    
    private final Context context;
    private final String prefsName;

    public SharedPrefs(Context context, String prefsName) {
        this.context = context;
        this.prefsName = prefsName;
    }

    private SharedPreferences.Editor getEditor() {
        return getPrefs().edit();
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defVal) {
        return getPrefs().getBoolean(key, defVal);
    }

    public void putBoolean(String key, boolean value) {
        // apply writes in the background, so getBoolean sees the new value at once even before it
        // reaches disk.
        getEditor().putBoolean(key, value)
                .apply();
    }
}
