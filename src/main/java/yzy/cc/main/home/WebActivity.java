/*
 * Hosts a WebView page whose URL arrives as intent value 0, and links it to WeChat payment and
 * sharing. The WebViewClient hands WeChat pay links to the system, reloads tenpay pages with a
 * Referer header, and swaps in a bundled error page on network failures. Each finished page sets
 * the toolbar title and toggles the share button. Activity-detail pages also fetch their activity
 * into mActiveInfo, which the share window reads when tapped, so sharing does nothing until that
 * request answers. Page scripts call into the activity through the object registered as "android",
 * and isPageErr decides whether back walks history or leaves.
 */
package yzy.cc.main.home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.l1512.frame.enter.lib.callback.HttpCallback;
import com.l1512.frame.enter.lib.callback.RespEntity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

import yzy.cc.base.HttpRequest;
import yzy.cc.base.SectActivity;
import yzy.cc.bean.ActiveInfo;
import yzy.cc.main.MainActivity;
import yzy.cc.main.R;
import yzy.cc.util.BitmapUtil;
import yzy.cc.util.FileUtil;
import yzy.cc.view.ShareWindow;
import yzy.cc.webkit.AppWebView;
import yzy.cc.webkit.ChromeClient;
import yzy.cc.webkit.WebClient;
import yzy.cc.webkit.WebLayout;

public class WebActivity extends SectActivity {

    private static final String BUG = "WebActivity";

    WebLayout webLayout;
    AppWebView webView;

    String mUrl;
    String mTitle;

    IWXAPI wxApi;
    /**
     * Null until getActiveId's request answers; getActiveId requests only while this is null, so
     * it is fetched at most once per screen.
     */
    ActiveInfo mActiveInfo;
    ShareWindow shareWindow;

    /**
     * True while the bundled network-error page is showing; onBackPressed then finishes the screen
     * instead of going back. A later non-network error resets it to false.
     */
    boolean isPageErr = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webLayout = findViewById(R.id.webLayout);
        webView = webLayout.getWebView();

        mUrl = getIntentValue(0);
        mTitle = getIntentValue(1);


        webView.setWebChromeClient(new ChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.d(BUG, "onReceivedTitle: " + title);
            }
        });

        webView.setWebViewClient(new WebClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.d(BUG, "shouldOverrideUrlLoading: " + url);
                // A link with exactly this text is swallowed, so the WebView does not navigate.
                if (TextUtils.equals(url, "javascritp:;")) {
                    return true;
                } else if (url.startsWith("weixin://wap/pay")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        webView.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        showText("请先安装微信客户端");
                    }
                    return true;
                } else if (url.startsWith("https://wx.tenpay.com")) {
                    Log.d(BUG, "shouldOverrideUrlLoading2 : " + url);
                    //嵌套H5支付
                    HashMap<String, String> extraHeaders = new HashMap<>();
                    // The tenpay page is loaded here with an explicit Referer header; returning
                    // true cancels the default navigation, so the page loads only once.
                    extraHeaders.put("Referer", "https://checkout.example/api");
                    webView.loadUrl(url, extraHeaders);
                    return true;
                }
                // Every other URL gets WebClient's default handling.
                return super.shouldOverrideUrlLoading(webView, url);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                CharSequence title = webView.getTitle();
                // An empty page title keeps the previous toolbar title rather than clearing it.
                if (!TextUtils.isEmpty(title)) getToolbar().setTitle(title);
                // The share button is shown only when the title equals this literal detail-page
                // title, and is hidden on every other page.
                setVisibleShareMenu(TextUtils.equals(title, "活动详情"));

                // Called on every finished page; getActiveId itself filters for activity-detail
                // URLs.
                getActiveId(url);
                super.onPageFinished(webView, url);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.d(BUG, "onReceivedError2: " + errorCode);
                // Only host-lookup, connect and timeout failures count as network errors. They
                // load the bundled error page and set isPageErr.
                if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                    view.loadUrl("file:///android_asset/web_network_err.html");
                    isPageErr = true;
                } else {
                    isPageErr = false;
                }
            }
        });

        //webView的下载监听
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Log.d(BUG, "url: " + url);
                Log.d(BUG, "userAgent: " + userAgent);
                Log.d(BUG, "contentDisposition: " + contentDisposition);
                Log.d(BUG, "mimetype: " + mimetype);

                if (!TextUtils.isEmpty(url)) {
                    if (url.startsWith("data:image")) {
                    }
                }

            }
        });

        // The page loads after both clients are set, so the first navigation already goes through
        // them.
        webView.loadUrl(mUrl);
        // Page scripts reach the WebJavascriptInterface methods through the JavaScript name
        // "android".
        webView.addJavascriptInterface(new WebJavascriptInterface(), "android");

        // This one API instance is shared by the share window and wxActiveShare.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        initShareWindow();
    }

    private void getActiveId(String url) {
        // Requests only for activity-detail URLs while no activity is cached. The act_id value
        // runs from after "act_id=" up to the next "&" or the end of the URL, so
        // ".../detail?act_id=42&x=1" yields "42".
        if (url.contains("/app/lpzapp/activity/detail") && mActiveInfo == null) {
            url = url.substring(url.indexOf("act_id=") + "act_id=".length());
            url = url.indexOf("&") > -1 ? url.substring(0, url.indexOf("&")) : url;
            HttpRequest.ParamsMap map = HttpRequest.activeDetail(url);
            httpPost(map, new HttpCallback<ActiveInfo>(false) {
                @Override
                public void onResponse(RespEntity<ActiveInfo> respEntity) {
                    // Stored for the share window; nothing is shown to the user here.
                    mActiveInfo = respEntity.getResult();
                }
            });

        }

    }

    private void initShareWindow() {
        // The callback rebuilds a public detail link from the cached activity's id and passes the
        // activity's title and type_unit to shareActiveToWx.
        shareWindow = new ShareWindow(this, () -> {
            // Until the detail request has answered there is nothing to share.
            if (mActiveInfo == null) return;
            HashMap<String, String> param = new HashMap<>();
            param.put("act_id", mActiveInfo.id + "");
            String url = buildWebUrl("https://portal.example/service/app/lpzapp/activity/detail_h5", param);
            shareWindow.shareActiveToWx(wxApi, this, url, mActiveInfo.title, mActiveInfo.type_unit);
        });
    }

    /**
     * 显示/隐藏分享按钮
     */
    private void setVisibleShareMenu(boolean visible) {
        Menu menu = getToolbar().getMenu();
        MenuItem menuItem = menu.findItem(R.id.menu_share);
        // The item exists only after onCreateOptionsMenu has inflated the menu, so a page that
        // finishes first leaves the button unchanged.
        if (menuItem != null) {
            menuItem.setVisible(visible);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_web_menu, menu);
        return true;
    }

    @Override
    public void initToolbar(Toolbar toolbar) {
        super.initToolbar(toolbar);
        // The action bar's own title is hidden; onPageFinished writes page titles straight onto
        // the toolbar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(v -> {
            onBackPressed();
        });

        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.menu_share) {
                shareWindow.show();
            }
            return false;
        });
    }

    @Override
    public void onBackPressed() {
        // Inside history, back goes to the previous page. On the network-error page it leaves the
        // screen, because going back would only return to the failed page.
        if (webView.canGoBack() && !isPageErr) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    class WebJavascriptInterface {
        @JavascriptInterface
        public void wxActiveShare(String jsonStr) {
            HashMap<String, Object> map = new Gson().fromJson(jsonStr, HashMap.class);
            HashMap<String, String> param = new HashMap<>();
            param.put("act_id", (String) map.get("act_id"));
            param.put("tuan_id", (String) map.get("tuan_id"));
            String url = buildWebUrl("https://portal.example/service/app/lpzapp/activity/apply_h5", param);

            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = (String) map.get("title");
            msg.description = ((String) map.get("tuan_title"))+"\n"+ getLoginUser().realname + "邀请你抓紧时间报名啦";
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            msg.thumbData = BitmapUtil.bmpToByteArray(bmp, true);//缩略图
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The timestamp gives each request its own transaction id.
            req.transaction = "webpage" + System.currentTimeMillis();
            req.message = msg;
            // WXSceneSession sends the card to a single chat rather than to the timeline.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            wxApi.sendReq(req);
        }

        @JavascriptInterface
        public void wxActivePoster(String jsonStr) {
            // The JSON object's fields are passed on unchanged as the poster screen's extras.
            HashMap<String, String> map = new Gson().fromJson(jsonStr, HashMap.class);
            startActivity(ActivePosterActivity.class, map);
        }

        @JavascriptInterface
        public void backToHome() {
            startActivity(MainActivity.class);
        }

        @JavascriptInterface
        public void saveCertificate(String base64) {
            Log.d(BUG, base64);
            Bitmap bitmap = BitmapUtil.base64ToBitmap(base64);
            String filePath = FileUtil.getInstance().saveBitmapToTempFile(bitmap);
            BitmapUtil.insertImage(WebActivity.this, filePath);
            Log.d(BUG, "filePath: " + filePath);
            showText("保存成功");
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity's own teardown.
        webView.destroy();
        super.onDestroy();
    }

    /**
     * The layout must contain R.id.webLayout, which onCreate looks up.
     */
    @Override
    public int getLayoutResID() {
        return R.layout.act_webview;
    }
}
