package yzy.cc.webkit;

import android.webkit.WebViewClient;

/**
 * AppWebView 的 WebViewClient：链接在本控件内打开，页面按需覆写回调
 */
public class WebClient extends WebViewClient {
}
