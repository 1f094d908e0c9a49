package com.l1512.frame.enter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.l1512.frame.enter.lib.ActivityDataServer;
import com.l1512.frame.enter.lib.ActivityWatch;
import com.l1512.frame.enter.lib.callback.HttpCallback;
import com.l1512.frame.enter.lib.callback.LifeCallback;
import com.l1512.frame.libf.HuiCtxProxy;
import com.l1512.frame.utils.HuiComments;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of every screen: sets getLayoutResID() as content, passes values between screens, sends
 * requests through HuiHttp and keeps the screen's watches, all ending with the screen.
 */
public abstract class HuiActivity extends AppCompatActivity {
    private static final String INTENT_VALUES = "hui_intent_values";
    private static int valuesCount = 0;
    private HuiCtxProxy ctxProxy;
    private Object[] intentValues;
    private final List<ActivityWatch> watches = new ArrayList<ActivityWatch>();

    public abstract int getLayoutResID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctxProxy = new HuiCtxProxy(this);
        String valuesKey = getIntent().getStringExtra(INTENT_VALUES);
        if (valuesKey != null) {
            intentValues = (Object[]) CacheValue.consume(valuesKey);
        }
        setContentView(getLayoutResID());
    }

    public HuiCtxProxy getCtxProxy() {
        return ctxProxy;
    }

    public void showText(String msg) {
        HuiComments.showText(this, msg);
    }

    public void showLog(String msg) {
        HuiComments.showLog(msg);
    }

    public void startActivity(Class cls) {
        startActivity(new Intent(this, cls));
    }

    /**
     * The values stay in memory (they need not be Serializable); the opened screen reads them with
     * getIntentValue.
     */
    public void startActivity(Class cls, Object... values) {
        String key = System.currentTimeMillis() + "_" + (++valuesCount);
        CacheValue.put(key, values);
        Intent intent = new Intent(this, cls);
        intent.putExtra(INTENT_VALUES, key);
        startActivity(intent);
    }

    public <T> T getIntentValue() {
        return getIntentValue(0);
    }

    /**
     * The value at index among those this screen was started with; null if there is none.
     */
    public <T> T getIntentValue(int index) {
        if (intentValues == null || index >= intentValues.length) return null;
        return (T) intentValues[index];
    }

    public void httpPost(String url, Map<String, String> params, HttpCallback callBack) {
        HuiHttp.getInstance().post(ctxProxy, url, params, callBack);
    }

    public void httpUpload(String url, Map<String, String> params, String fileKey, File file, HttpCallback callBack) {
        HuiHttp.getInstance().upload(ctxProxy, url, params, fileKey, file, callBack);
    }

    public void httpDownLoad(String url, Map<String, String> params, String destDir, String fileName, HttpCallback callBack) {
        HuiHttp.getInstance().download(ctxProxy, url, params, destDir, fileName, callBack);
    }

    /**
     * Receives what the screen class source sets under key, until this screen is destroyed.
     */
    public void watch(Class source, String key, ActivityWatch.WatchBack watchBack) {
        watches.add(ActivityDataServer.getDataServer(source.getName()).watch(key, watchBack));
    }

    /**
     * Hands data to the screens watching this screen's class under key.
     */
    public void broadWatch(String key, Object data) {
        ActivityDataServer.getDataServer(getClass().getName()).setData(key, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LifeCallback lifeCallback = ctxProxy.getLonelyLifeCallback();
        if (lifeCallback != null) {
            lifeCallback.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        for (ActivityWatch watch : watches) {
            watch.end();
        }
        watches.clear();
        ctxProxy.release();
        // A screen recreated for a configuration change reads its values again.
        if (isChangingConfigurations() && intentValues != null) {
            CacheValue.put(getIntent().getStringExtra(INTENT_VALUES), intentValues);
        }
        super.onDestroy();
    }
}
