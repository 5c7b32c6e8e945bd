// Replacement for RxHttp's cache mode enum (minified as l.f.b.b).
package l.f.b;

/**
 * RxHttp's cache mode enum also has other modes, such as ONLY_NETWORK; this stub has only this
 * one.
 */
public enum b {
    /** Always ask the network; when the network request fails, answer from the cache. */
    REQUEST_NETWORK_FAILED_READ_CACHE
}
