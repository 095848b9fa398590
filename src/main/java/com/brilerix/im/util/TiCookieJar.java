/*
 * Keeps OkHttp cookies in memory per host. Each response replaces that host's whole cookie list,
 * and each request gets the stored list or a new empty one. Instance is one shared jar for the
 * clients that use it.
 */
package com.brilerix.im.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class TiCookieJar implements CookieJar {

    public static  final TiCookieJar Instance = new TiCookieJar();

    private final HashMap<String, List<Cookie>> cookieStore = new HashMap<String, List<Cookie>>();

    @Override public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cookieStore.put(url.host(), cookies);
    }

    @Override public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = cookieStore.get(url.host());
        return cookies != null ? cookies : new ArrayList<Cookie>();
    }

    public void clear()
    {
        cookieStore.clear();
    }
}
