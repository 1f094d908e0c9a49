package yzy.cc.webkit;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.l1512.frame.enter.HuiHttp;

/**
 * 应用内网页控件，开启 JavaScript
 */
public class AppWebView extends WebView {

    public AppWebView(Context context) {
        this(context, null);
    }

    public AppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Pages load through the origin setting, as the app's other requests do.
     */
    @Override
    public void loadUrl(String url) {
        super.loadUrl(HuiHttp.resolveUrl(url));
    }
}
