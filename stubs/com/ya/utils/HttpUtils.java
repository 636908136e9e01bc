// Stand-in for the com.ya.utils HTTP helper (not served by any registry): one shared OkHttp 2
// client with a disk cache.
package com.ya.utils;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class HttpUtils {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final OkHttpClient client = new OkHttpClient();

    /** Puts the shared client's cache in dir, up to sizeMB megabytes. */
    public static synchronized void initCache(File dir, int sizeMB) {
        Cache cache = client.getCache();
        if (cache == null || !cache.getDirectory().equals(dir)) {
            client.setCache(new Cache(dir, sizeMB * 1024L * 1024L));
        }
    }

    public static OkHttpClient httpClient() {
        return client;
    }

    /** Synchronous GET; null on any failure or a non-2xx status. noCache skips the cache. */
    public static String get(String url, boolean noCache) {
        byte[] bytes = getBytes(url, noCache);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] getBytes(String url, boolean noCache) {
        Response response = execute(url, noCache);
        if (response == null) {
            return null;
        }
        try {
            return response.body().bytes();
        } catch (IOException e) {
            return null;
        }
    }

    private static Response execute(String url, boolean noCache) {
        try {
            Request.Builder builder = new Request.Builder().url(url);
            if (noCache) {
                builder.cacheControl(CacheControl.FORCE_NETWORK);
            }
            Response response = client.newCall(builder.build()).execute();
            if (response.isSuccessful()) {
                return response;
            }
            response.body().close();
        } catch (Exception e) {
            // a bad URL or a network failure reads as no answer
        }
        return null;
    }

    public static void clearCache() throws IOException {
        Cache cache = client.getCache();
        if (cache != null) {
            cache.evictAll();
        }
    }

    public static void flushCache() {
        Cache cache = client.getCache();
        if (cache != null) {
            try {
                cache.flush();
            } catch (IOException e) {
                // a cache that can't be written only costs a refetch
            }
        }
    }
}
