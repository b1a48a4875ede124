// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The shared HTTP client.
 */
public final class HttpUtil {
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    private HttpUtil() {
    }

    public static OkHttpClient client() {
        return CLIENT;
    }
}
