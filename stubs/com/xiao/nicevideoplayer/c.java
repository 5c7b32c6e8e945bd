// A replacement for the nicevideoplayer library's time formatter `c`, written from its callers.
package com.xiao.nicevideoplayer;

import java.util.Locale;

public final class c {
    private c() {
    }

    /** Milliseconds as mm:ss, or hh:mm:ss from one hour on. */
    public static String a(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
