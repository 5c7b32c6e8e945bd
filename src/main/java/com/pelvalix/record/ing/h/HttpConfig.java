/*
 * Builds an OkHttpClient with a cookie file and 10-second connect, read and write timeouts, then
 * passes it to static setup calls. A second file under the same external cache directory is passed
 * on with further settings. init needs the Application so that both files sit under its external
 * cache directory.
 */
package com.pelvalix.record.ing.h;

import android.app.Application;

import java.io.File;
import java.util.concurrent.TimeUnit;

import l.e_2;
import l.f.b.b;

import okhttp3.OkHttpClient;

public class HttpConfig {

    static {
        new OkHttpClient.Builder().build();
    }

    public static void init(Application application) {

        File externalCacheDir = application.getExternalCacheDir();

        File cookies = new File(externalCacheDir, "RxHttpCookie");
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .cookieJar(new l.f.e.a(cookies))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();

        l.f.i.r.o(httpClient);

        l.f.i.r.r(true, true);

        e_2.h(new File(externalCacheDir, "RxHttpCache"), 100 * 1000, b.REQUEST_NETWORK_FAILED_READ_CACHE);
        e_2.j("time");
    }
}
