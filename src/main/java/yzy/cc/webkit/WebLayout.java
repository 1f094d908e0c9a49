/*
 * Frames a single AppWebView that fills the layout; the view is built once in the constructor, so
 * getWebView always returns that same instance for pages to load into.
 */
package yzy.cc.webkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 网页容器：内含一个铺满的 AppWebView
 */
public class WebLayout extends FrameLayout {

    private final AppWebView webView;

    public WebLayout(Context context) {
        this(context, null);
    }

    public WebLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new AppWebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public AppWebView getWebView() {
        return webView;
    }
}
