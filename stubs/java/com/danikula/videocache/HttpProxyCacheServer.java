// Replaces com.danikula.videocache.HttpProxyCacheServer of AndroidVideoCache (not served by Maven
// Central). Instead of a local streaming proxy: a URL asked for and not yet cached is fetched into
// the cache folder in the background, and once it is there getProxyUrl answers the cached file.
package com.danikula.videocache;

import android.content.Context;
import android.util.Log;

import com.l1512.frame.enter.HuiHttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

public class HttpProxyCacheServer {

    private static final String TAG = "HttpProxyCacheServer";

    private final File cacheDir;
    private final Set<String> loading = new HashSet<>();

    public HttpProxyCacheServer(Context context) {
        File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        cacheDir = new File(base, "video-cache");
        cacheDir.mkdirs();
    }

    /**
     * file:// URL of the cached copy, or the URL itself (then fetched for next time); URLs go
     * through the app's origin setting (HuiHttp.resolveUrl) as its other requests do.
     */
    public String getProxyUrl(String url) {
        if (isCached(url)) {
            return "file://" + cacheFile(url).getPath();
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            fetch(url);
        }
        return HuiHttp.resolveUrl(url);
    }

    public boolean isCached(String url) {
        return cacheFile(url).isFile();
    }

    private File cacheFile(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return new File(cacheDir, String.format("%032x", new BigInteger(1, digest)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void fetch(final String url) {
        synchronized (loading) {
            if (!loading.add(url)) {
                return;
            }
        }
        new Thread(() -> {
            File target = cacheFile(url);
            File part = new File(target.getPath() + ".download");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(HuiHttp.resolveUrl(url)).openConnection();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    connection.disconnect();
                }
                if (!part.renameTo(target)) {
                    part.delete();
                }
            } catch (Exception e) {
                Log.w(TAG, "caching failed: " + url, e);
                part.delete();
            } finally {
                synchronized (loading) {
                    loading.remove(url);
                }
            }
        }, TAG).start();
    }
}
