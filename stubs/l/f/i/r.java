// Replacement for the RxHttp entry class (minified as l.f.i.r): starts form-POST and GET requests and holds
// the shared OkHttpClient and debug setting.
package l.f.i;

import okhttp3.OkHttpClient;

public final class r {

    static OkHttpClient client;
    static boolean debug;

    private r() {
    }

    /** Form POST to url (relative paths resolve against the server base URL). */
    public static t p(String url) {
        return new t("POST", url);
    }

    /** GET of url; fields added with s(...) go to the query string. */
    public static t k(String url) {
        return new t("GET", url);
    }

    /** Sets the client every request runs on. */
    public static void o(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    /** Debug set-up: when on, each request and its reply are logged. */
    public static void r(boolean debugOn, boolean segmentPrint) {
        debug = debugOn;
    }

    static OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
