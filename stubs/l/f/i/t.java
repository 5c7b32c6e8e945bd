// Replacement for the RxHttp request builder (minified as l.f.i.t): collects fields with s(k, v) and runs the
// request on Schedulers.io() with b(Class), parsing the JSON reply with Gson.
package l.f.i;

import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.schedulers.Schedulers;
import l.e_2;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class t {

    private static final Gson GSON = new Gson();

    private final String method;
    private final String url;
    private final Map<String, String> fields = new LinkedHashMap<>();

    t(String method, String url) {
        this.method = method;
        this.url = url;
    }

    /** Adds a field: a form field for POST, a query parameter for GET. */
    public t s(String key, Object value) {
        fields.put(key, value == null ? "" : String.valueOf(value));
        return this;
    }

    /**
     * Performs the request on Schedulers.io() and emits the JSON reply parsed into type; disposing cancels
     * the call.
     */
    public <T> Observable<T> b(Class<T> type) {
        return Observable.<T>create(emitter -> {
            try {
                T result = GSON.fromJson(execute(emitter), type);
                if (result == null) {
                    throw new IOException("Empty reply");
                }
                emitter.onNext(result);
                emitter.onComplete();
            } catch (Exception e) {
                emitter.tryOnError(e);
            }
        }).subscribeOn(Schedulers.io());
    }

    private String execute(ObservableEmitter<?> emitter) throws IOException {
        HttpUrl httpUrl = resolve();
        Request.Builder builder = new Request.Builder();
        if ("GET".equals(method)) {
            HttpUrl.Builder query = httpUrl.newBuilder();
            for (Map.Entry<String, String> e : fields.entrySet()) {
                query.addQueryParameter(e.getKey(), e.getValue());
            }
            builder.url(query.build()).get();
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> e : fields.entrySet()) {
                form.add(e.getKey(), e.getValue());
            }
            builder.url(httpUrl).post(form.build());
        }
        String cacheKey = method + " " + httpUrl + " " + e_2.keyFields(fields);
        if (r.debug) {
            Log.d("RxHttp", method + " " + httpUrl + " " + fields);
        }
        Response response;
        try {
            Call call = r.client().newCall(builder.build());
            emitter.setCancellable(call::cancel);
            response = call.execute();
        } catch (IOException networkFailed) {
            if (emitter.isDisposed()) {
                throw networkFailed;
            }
            String cached = e_2.read(cacheKey);
            if (cached == null) {
                throw networkFailed;
            }
            return cached;
        }
        try (ResponseBody body = response.body()) {
            String text = body == null ? "" : body.string();
            if (r.debug) {
                Log.d("RxHttp", response.code() + " " + text);
            }
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + httpUrl);
            }
            e_2.write(cacheKey, text);
            return text;
        }
    }

    private HttpUrl resolve() throws IOException {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return HttpUrl.get(url);
        }
        HttpUrl resolved = HttpUrl.get(System.getProperty("server.url", "http://127.0.0.1:8765/")).resolve(url);
        if (resolved == null) {
            throw new IOException("Bad url " + url);
        }
        return resolved;
    }
}
