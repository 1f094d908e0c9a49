package yzy.cc.webkit;

import android.webkit.WebChromeClient;

/**
 * AppWebView 的 WebChromeClient，页面按需覆写回调
 */
public class ChromeClient extends WebChromeClient {
}
