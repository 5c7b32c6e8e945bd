// Replacement for RxHttp's persistent cookie store (minified as l.f.e.a): an okhttp3.CookieJar whose cookies
// are kept in the given file, one "url<TAB>cookie" line each.
package l.f.e;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class a implements CookieJar {

    private final File file;
    /** Key: name;domain;path. Value: the cookie and the url it came from. */
    private final Map<String, Object[]> cookies = new LinkedHashMap<>();

    public a(File file) {
        this.file = file;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                HttpUrl url = tab < 0 ? null : HttpUrl.parse(line.substring(0, tab));
                Cookie cookie = url == null ? null : Cookie.parse(url, line.substring(tab + 1));
                if (cookie != null) {
                    cookies.put(key(cookie), new Object[]{cookie, url});
                }
            }
        } catch (IOException ignored) {
            // no stored cookies yet
        }
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> list) {
        for (Cookie cookie : list) {
            cookies.put(key(cookie), new Object[]{cookie, url});
        }
        store();
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Iterator<Object[]> it = cookies.values().iterator(); it.hasNext(); ) {
            Cookie cookie = (Cookie) it.next()[0];
            if (cookie.expiresAt() < now) {
                it.remove();
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        return result;
    }

    private void store() {
        StringBuilder sb = new StringBuilder();
        for (Object[] entry : cookies.values()) {
            sb.append(entry[1]).append('\t').append(entry[0]).append('\n');
        }
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // cookies stay in memory
        }
    }

    private static String key(Cookie cookie) {
        return cookie.name() + ";" + cookie.domain() + ";" + cookie.path();
    }
}
