// Replacement for RxHttp's cache set-up (minified as l.e_2): a reply cache in files under a directory, read
// when the network request fails (mode l.f.b.b), with field names left out of the cache key (j).
package l;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import l.f.b.b;
import okio.ByteString;

public final class e_2 {

    private static File dir;
    private static long maxSize;
    private static b mode;
    private static final Set<String> excluded = new HashSet<>();

    private e_2() {
    }

    /** Sets the cache directory, its size cap in bytes and the cache mode. */
    public static void h(File directory, long maxBytes, b cacheMode) {
        dir = directory;
        maxSize = maxBytes;
        mode = cacheMode;
    }

    /** A field name left out of the cache key. */
    public static void j(String key) {
        excluded.add(key);
    }

    /** The request fields that make up the cache key. */
    public static String keyFields(Map<String, String> fields) {
        Map<String, String> kept = new TreeMap<>(fields);
        kept.keySet().removeAll(excluded);
        return kept.toString();
    }

    /** The cached reply for key, or null. */
    public static String read(String key) {
        if (dir == null || mode != b.REQUEST_NETWORK_FAILED_READ_CACHE) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file(key).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Stores the reply for key, dropping the oldest entries past the size cap. */
    public static synchronized void write(String key, String body) {
        if (dir == null || mode == null) {
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxSize || !(dir.isDirectory() || dir.mkdirs())) {
            return;
        }
        try {
            Files.write(file(key).toPath(), bytes);
        } catch (IOException e) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        for (int i = 0; total > maxSize && i < files.length; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private static File file(String key) {
        return new File(dir, ByteString.encodeUtf8(key).md5().hex());
    }
}
