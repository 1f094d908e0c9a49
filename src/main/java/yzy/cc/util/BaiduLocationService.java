/*
 * Wraps one location client built on the application context and keeps the most recently
 * registered listener so unregisterListener can remove it. Options, listener and start go straight
 * to the client, in whatever order the caller makes the calls.
 */
package yzy.cc.util;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 定位服务：包装定位客户端，一次持有一个监听
 */
public class BaiduLocationService {

    private final LocationClient client;
    private BDAbstractLocationListener listener;

    public BaiduLocationService(Context context) {
        client = new LocationClient(context.getApplicationContext());
    }

    public void registerListener(BDAbstractLocationListener listener) {
        this.listener = listener;
        client.registerLocationListener(listener);
    }

    /**
     * Does nothing when no listener is held.
     */
    public void unregisterListener() {
        if (listener != null) {
            client.unRegisterLocationListener(listener);
            listener = null;
        }
    }

    public void setLocationOption(LocationClientOption option) {
        client.setLocOption(option);
    }

    public void start() {
        client.start();
    }
}
