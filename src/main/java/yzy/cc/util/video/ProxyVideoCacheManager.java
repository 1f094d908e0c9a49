/*
 * Creates the cache proxy from the application context on the first request and returns that same
 * instance after that.
 */
package yzy.cc.util.video;

import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;

/**
 * 视频缓存代理：全应用共用一个
 */
public class ProxyVideoCacheManager {

    private static HttpProxyCacheServer sharedProxy;

    public static HttpProxyCacheServer getProxy(Context context) {
        if (sharedProxy == null) {
            sharedProxy = new HttpProxyCacheServer(context.getApplicationContext());
        }
        return sharedProxy;
    }
}
