package com.l1512.frame.enter;

import android.content.Context;

import com.l1512.frame.enter.lib.callback.HttpCallback;
import com.l1512.frame.libf.HuiCtxProxy;
import com.l1512.frame.utils.HuiToolUtils;
import com.squareup.okhttp.OkHttpClient;
import com.zhy.http.okhttp.request.OkHttpDownloadRequest;
import com.zhy.http.okhttp.request.OkHttpRequest;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Sends the screens' requests over one OkHttpClient; init is called by reflection from
 * ApplicationDispatch. Every URL passes through resolveUrl.
 */
public class HuiHttp {
    /**
     * System property naming an origin (e.g. "http://127.0.0.1:8123") that takes the place of the
     * scheme, host and port of every http(s) URL the app requests.
     */
    public static final String ORIGIN_PROPERTY = "hui.http.origin";
    private static final HuiHttp instance = new HuiHttp();
    private OkHttpClient client;

    private HuiHttp() {
    }

    public static HuiHttp getInstance() {
        return instance;
    }

    private void init(Context context) {
        client = new OkHttpClient();
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        client.setWriteTimeout(60, TimeUnit.SECONDS);
    }

    /**
     * With the origin property set, "https://a.example/f/d/x?y=1" becomes origin + "/f/d/x?y=1";
     * other URLs, or any URL while it is unset, are returned unchanged.
     */
    public static String resolveUrl(String url) {
        String origin = System.getProperty(ORIGIN_PROPERTY);
        if (url == null || HuiToolUtils.isBlank(origin)) return url;
        String lower = url.toLowerCase();
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return url;
        int start = url.indexOf("://") + 3;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) end++;
        if (origin.endsWith("/")) origin = origin.substring(0, origin.length() - 1);
        return origin + url.substring(end);
    }

    public void post(HuiCtxProxy ctxProxy, String url, Map<String, String> params, HttpCallback callback) {
        send(ctxProxy, new OkHttpRequest(client, resolveUrl(url), params), callback);
    }

    public void upload(HuiCtxProxy ctxProxy, String url, Map<String, String> params,
                       String fileKey, File file, HttpCallback callback) {
        send(ctxProxy, new OkHttpRequest(client, resolveUrl(url), params, fileKey, file), callback);
    }

    public void download(HuiCtxProxy ctxProxy, String url, Map<String, String> params,
                         String destDir, String fileName, HttpCallback callback) {
        send(ctxProxy, new OkHttpDownloadRequest(client, resolveUrl(url), params, destDir, fileName), callback);
    }

    private void send(HuiCtxProxy ctxProxy, OkHttpRequest request, HttpCallback callback) {
        callback.setCtxProxy(ctxProxy);
        callback.setRequest(request);
        request.invokeAsyn(callback);
    }
}
