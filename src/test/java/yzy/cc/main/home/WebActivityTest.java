/*
 * Robolectric tests that drive WebActivity and its page bridge against the stub server. Each test
 * signs a member in over HTTP, launches the app past its splash and opens an event from the home
 * list. From there the tests check the share menu, the bridge calls, the fallback page on network
 * errors, pay links, the poster screen, permission callbacks, how act_id is read and how
 * certificates are decoded. The tests share the application shadow, which queues started
 * activities, and the hui.http.origin property, which some tests point at a failing path. signIn
 * must run before launchPastSplash so the app finds the stored user.
 */
package yzy.cc.main.home;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.Host;
import yzy.cc.AppTest;
import yzy.cc.base.ConsHB;
import yzy.cc.bean.HomeSection;
import yzy.cc.main.MainActivity;
import yzy.cc.main.R;
import yzy.cc.permissions.PermissionHelper;
import yzy.cc.permissions.PermissionListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = WebActivityTest.Page.class)
public class WebActivityTest extends AppTest {
    /** 王小走: a seeded member of the first two events. */
    static final String MOBILE = "13800000002";

    /** Robolectric's WebView loads nothing: its title is the one of the page the server serves. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Returns null for non-http URLs such as the bundled asset page. Otherwise it fetches the
         * page with a GET and cuts out the text between the tags, where 7 is the length of
         * "<title>".
         */
        @Implementation
        protected String getTitle() {
            String url = getLastLoadedUrl();
            if (!url.startsWith("http")) return null;
            String html = http(url, null);
            return html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
        }
    }

    /**
     * A null form sends a GET, and any other form is POSTed url-encoded. The call is synchronous.
     * An IOException is rethrown unchecked, so lambdas and shadow methods can call this without a
     * throws clause.
     */
    static String http(String url, String form) {
        Request.Builder request = new Request.Builder().url(url);
        if (form != null) request.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), form));
        try {
            return new OkHttpClient().newCall(request.build()).execute().body().string();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The application's shadow records started activities and permission grants. Its
     * getNextStartedActivity removes the intent it returns, so each intent can be taken only once.
     */
    static ShadowApplication system() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Signs in through the server's API and stores the user as the app's login does. */
    private void signIn() {
        // The code must be requested first so the server has one that lastCode can return for the
        // login.
        http(server.origin() + "/service/user/sendcode", "mobile=" + MOBILE);
        String answer = http(server.origin() + "/service/user/login", "mobile=" + MOBILE + "&code=" + server.lastCode(MOBILE));
        // Only the "data" object of the login answer is kept, stored as its JSON text.
        String user = JsonParser.parseString(answer).getAsJsonObject().get("data").toString();
        // commit writes synchronously, so the activity launched next already reads the user.
        app().getSharedPreferences(ConsHB.PREFS_VAL, 0).edit().putString(ConsHB.USERINFO, user).commit();
        // Registers a package under WeChat's name with the shadow package manager, so lookups for
        // that package find an installed app.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app().getPackageManager()).installPackage(wechat);
        // The media store as a legacy-storage app (requestLegacyExternalStorage) has it, taking file
        // paths: Robolectric's FakeMediaProvider models scoped storage only.
        ShadowContentResolver.registerProviderInternal("media", null);
    }

    /** From the launcher to the home tab, then a tap on its first event: the event's page. */
    private WebActivity openEvent() {
        signIn();
        Activity main = launchPastSplash();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Waits up to 5000 ms for the home list to hold more than one item.
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1, 5000));
        BaseQuickAdapter adapter = (BaseQuickAdapter) list.getAdapter();
        int i = 0;
        // Moves i past headers, placeholders and items whose itemType is not 1. For example, if
        // item 0 is a header and item 1 is an event, i ends at 1.
        for (HomeSection s = (HomeSection) adapter.getItem(0); s.isHeader || s.isPlaceholder || s.itemType != 1; ) {
            s = (HomeSection) adapter.getItem(++i);
        }
        // A view holder exists only for a laid-out position. So the list is measured, scrolled and
        // laid out in a 480x800 box before the holder is looked up.
        list.measure(480, 800);
        // BaseQuickAdapter puts header views before its data, so the adapter position is the data
        // index plus the header count: data index 1 with one header gives position 2.
        list.scrollToPosition(i + adapter.getHeaderLayoutCount());
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(i + adapter.getHeaderLayoutCount()).itemView.performClick();
        return (WebActivity) Host.next();
    }

    private static SendMessageToWX.Req sentToWeChat() {
        // Consumes the next started intent and checks that it targets WeChat. The request is then
        // rebuilt from the intent's extras.
        Intent sent = system().getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(sent.getExtras());
        return req;
    }

    /** The argument the page's button hands to android.method(...). */
    private static String bridgeArg(WebActivity web, String method) {
        // Fetches the page the WebView last loaded again, so the argument is read from the same
        // HTML the button carries.
        String html = http(shadowOf(web.webView).getLastLoadedUrl(), null);
        // The skip is the 8 characters of "android.", then the method name, then the opening
        // parenthesis. For wxActiveShare (13 characters) the argument starts 22 characters after
        // the match.
        int from = html.indexOf("android." + method + "(") + method.length() + 9;
        // The argument ends where ")'" closes the attribute. Entities are undone with &amp; last,
        // so a literal "&amp;quot;" becomes "&quot;" and not a quote. Gson then reads the
        // JavaScript string literal into a Java string.
        String literal = html.substring(from, html.indexOf(")'", from)).replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        return new Gson().fromJson(literal, String.class);
    }

    private static WebActivity.WebJavascriptInterface bridge(WebActivity web) {
        // The object registered with the WebView under the name "android". Tests call its methods
        // directly, as the page's script would.
        return (WebActivity.WebJavascriptInterface) shadowOf(web.webView).getJavascriptInterface("android");
    }

    /**
     * Encodes a blank image of the given size as base64. TYPE_INT_RGB has no alpha channel, which
     * JPEG cannot hold.
     */
    private static String image(String format, int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** The last image added to the gallery is a saved file of that size. */
    private static void assertInGallery(int width, int height) {
        // Only the most recent insert is checked. Its DATA column gives the saved file's path.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app().getContentResolver()).getInsertStatements();
        ShadowContentResolver.InsertStatement last = inserts.get(inserts.size() - 1);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, last.getUri());
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Reads only the image's bounds, so no pixels are decoded. The size is compared as "WxH"
        // text so a failure shows both numbers.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(last.getContentValues().getAsString(MediaStore.Images.Media.DATA), size);
        assertEquals(width + "x" + height, size.outWidth + "x" + size.outHeight);
    }

    /** The WebView shows the page at url and reports it finished. */
    private static void load(WebActivity web, String url) {
        web.webView.loadUrl(url);
        // The WebView loads nothing, so the client is told the page finished by hand, as a real
        // WebView would do.
        shadowOf(web.webView).getWebViewClient().onPageFinished(web.webView, url);
        Host.idle(0);
    }

    @Test
    public void eventPageSharesTheEventToWeChat() {
        WebActivity web = openEvent();
        String url = shadowOf(web.webView).getLastLoadedUrl();
        // The event page is opened with the organisation flag and the signed-in user's token in
        // its query.
        assertTrue(url, url.contains("/app/lpzapp/activity/detail?") && url.contains("org_flag=" + ConsHB.ORG_FLAG)
                && url.contains("access_token=" + web.getAccessToken()));
        MenuItem share = web.getToolbar().getMenu().findItem(R.id.menu_share);
        // Share stays hidden until a page finishes loading.
        assertFalse(share.isVisible());
        load(web, url);
        // The title comes from the Page shadow, which reads it from the page the server serves.
        assertEquals("活动详情", web.getToolbar().getTitle());
        assertTrue(share.isVisible());
        // The event is fetched in the background after the page finishes, and its id must match
        // the act_id in the URL.
        assertTrue(Host.waitFor(() -> web.mActiveInfo != null, 5000));
        assertEquals(Uri.parse(url).getQueryParameter("act_id"), "" + web.mActiveInfo.id);

        // The share dialog opens from the menu. Cancel closes it, and choosing WeChat also closes
        // it and sends the request.
        web.getToolbar().getMenu().performIdentifierAction(R.id.menu_share, 0);
        Dialog window = ShadowDialog.getLatestDialog();
        assertTrue(window.isShowing());
        window.findViewById(R.id.btn_cancel).performClick();
        assertFalse(window.isShowing());
        web.getToolbar().getMenu().performIdentifierAction(R.id.menu_share, 0);
        window.findViewById(R.id.linear_wx_share).performClick();
        assertFalse(window.isShowing());
        SendMessageToWX.Req req = sentToWeChat();
        // The scene is a chat session, and the shared link is the event's h5 page, not the in-app
        // one.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(web.mActiveInfo.title, req.message.title);
        String link = ((WXWebpageObject) req.message.mediaObject).webpageUrl;
        assertTrue(link, link.contains("/activity/detail_h5?") && link.contains("act_id=" + web.mActiveInfo.id));

        // On the leaderboard page the title follows the served page and share is hidden again.
        load(web, server.origin() + "/service/app/lpzapp/activity/leaderboard?act_id=" + web.mActiveInfo.id);
        assertEquals("排行榜", web.getToolbar().getTitle());
        assertFalse(share.isVisible());
    }

    @Test
    public void pageBridgeSharesToWeChatSavesTheCertificateAndGoesHome() throws Exception {
        WebActivity web = openEvent();
        String actId = Uri.parse(shadowOf(web.webView).getLastLoadedUrl()).getQueryParameter("act_id");
        // The bridge is passed the same argument the page's button would pass.
        bridge(web).wxActiveShare(bridgeArg(web, "wxActiveShare"));
        SendMessageToWX.Req req = sentToWeChat();
        String link = ((WXWebpageObject) req.message.mediaObject).webpageUrl;
        assertTrue(link, link.contains("/activity/apply_h5?") && link.contains("act_id=" + actId));
        // The description ends with an invitation line that names the signed-in member.
        assertTrue(req.message.description, req.message.description.endsWith("\n王小走邀请你抓紧时间报名啦"));

        bridge(web).backToHome();
        assertEquals(MainActivity.class.getName(), system().getNextStartedActivity().getComponent().getClassName());

        // The certificate arrives as a PNG data URL, and a 60x40 file must reach the gallery.
        bridge(web).saveCertificate("data:image/png;base64," + image("png", 60, 40));
        assertEquals("保存成功", toast());
        assertInGallery(60, 40);
    }

    @Test
    public void networkErrorsShowTheBundledPageAndPayLinksLeaveThePage() throws Exception {
        WebActivity web = openEvent();
        ShadowWebView page = shadowOf(web.webView);
        WebViewClient client = page.getWebViewClient();
        // With history available, a not-found error leaves back navigation going back in the
        // WebView.
        page.setCanGoBack(true);
        client.onReceivedError(web.webView, WebViewClient.ERROR_FILE_NOT_FOUND, "not found", page.getLastLoadedUrl());
        web.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        // Each pass loads a server URL first, so every one of the three connection errors is seen
        // to replace it with the bundled page.
        for (int code : new int[]{WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_TIMEOUT}) {
            web.webView.loadUrl(server.origin() + "/service/app/lpzapp/info/list");
            client.onReceivedError(web.webView, code, "net error", page.getLastLoadedUrl());
            assertEquals("file:///android_asset/web_network_err.html", page.getLastLoadedUrl());
        }
        // Opening the asset fails if the bundled error page is not packaged.
        app().getAssets().open("web_network_err.html").close();

        assertTrue(client.shouldOverrideUrlLoading(web.webView, "weixin://wap/pay?prepayid=7"));
        Intent pay = system().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("weixin://wap/pay?prepayid=7", pay.getDataString());
        // From here, starting an activity that nothing resolves fails. The next pay link therefore
        // ends in the install-WeChat toast.
        system().checkActivities(true); // no app takes the payment link
        assertTrue(client.shouldOverrideUrlLoading(web.webView, "weixin://wap/pay?prepayid=8"));
        assertEquals("请先安装微信客户端", toast());
        // A tenpay link stays in the WebView but is loaded with a Referer header.
        assertTrue(client.shouldOverrideUrlLoading(web.webView, "https://wx.tenpay.com/cgi-bin/pay?id=7"));
        assertEquals("https://wx.tenpay.com/cgi-bin/pay?id=7", page.getLastLoadedUrl());
        assertEquals("https://checkout.example/api", page.getLastAdditionalHttpHeaders().get("Referer"));

        // The second back press does not call goBack again. The activity finishes instead.
        web.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(web.isFinishing());
    }

    @Test
    public void posterFromThePageShowsTheServersImageAndSavesIt() {
        WebActivity web = openEvent();
        bridge(web).wxActivePoster(bridgeArg(web, "wxActivePoster"));
        ActivePosterActivity poster = (ActivePosterActivity) Host.next();
        ImageView image = poster.findViewById(R.id.iv_poster);
        // The poster is fetched in the background, so the test waits for the image to be set
        // before checking its 600x900 size.
        assertTrue(Host.waitFor(() -> image.getDrawable() != null, 5000));
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals("600x900", shown.getWidth() + "x" + shown.getHeight());
        click(poster, R.id.btn_confirm);
        assertEquals("保存成功", toast());
        assertInGallery(600, 900);
    }

    @Test
    public void posterConfirmedAfterItsRequestFailedIsNotSaid() {
        WebActivity web = openEvent();
        String arg = bridgeArg(web, "wxActivePoster");
        System.setProperty("hui.http.origin", server.origin() + "/down"); // the poster request fails
        bridge(web).wxActivePoster(arg);
        ActivePosterActivity poster = (ActivePosterActivity) Host.next();
        // Waits until daisyCount returns to 0 after the failed request, then confirms.
        assertTrue(Host.waitFor(() -> poster.getCtxProxy().daisyCount == 0, 5000));
        click(poster, R.id.btn_confirm);
        // With no poster loaded, confirming must not report a save.
        assertNotEquals("保存成功", toast());
    }

    @Test
    public void shareBeforeTheEventIsKnownSendsNothing() {
        WebActivity web = openEvent();
        System.setProperty("hui.http.origin", server.origin() + "/down"); // the event's request fails
        // Repeats the page-finished callback while requests fail, so mActiveInfo is never filled.
        shadowOf(web.webView).getWebViewClient().onPageFinished(web.webView, shadowOf(web.webView).getLastLoadedUrl());
        web.getToolbar().getMenu().performIdentifierAction(R.id.menu_share, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.linear_wx_share).performClick();
        // Sharing with no event known starts no activity at all.
        assertNull(system().getNextStartedActivity());
    }

    @Test
    public void permissionHelperReportsGrantedRefusedAndRationale() {
        signIn();
        MainActivity main = (MainActivity) launchPastSplash();
        List<String> heard = new ArrayList<>();
        PermissionListener listener = new PermissionListener() {
            public void onGranted() {
                heard.add("granted");
            }

            public void onDenied(List<String> denied) {
                heard.add("denied " + denied);
            }

            public void onShouldShowRationale(List<String> rationale) {
                heard.add("rationale " + rationale);
            }
        };
        String camera = Manifest.permission.CAMERA, location = Manifest.permission.ACCESS_FINE_LOCATION;
        // Both permissions are granted up front, so the first request reports granted.
        system().grantPermissions(camera, location);
        new PermissionHelper(main).requestPermissions(new String[]{camera, location}, listener);
        // Both are then denied, so each later request goes to the system. Only camera asks for a
        // rationale.
        system().denyPermissions(camera, location);
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        // 0 means granted and -1 denied. {0,-1} leaves location denied, {-1,0} leaves camera
        // denied and so gives its rationale, and {0,0} grants all.
        for (int[] answer : new int[][]{{0, -1}, {-1, 0}, {0, 0}}) {
            new PermissionHelper(main).requestPermissions(new String[]{camera, location}, listener);
            ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
            assertEquals(Arrays.asList(camera, location), Arrays.asList(asked.requestedPermissions));
            // The system's answer, as its permission dialog hands it back.
            Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, answer);
            // The "@android:requestPermissions:" prefix routes this result to the activity's
            // permission callback.
            shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, result);
        }
        assertEquals(Arrays.asList("granted", "denied [" + location + "]", "rationale [" + camera + "]", "granted"), heard);
    }

    @Test
    public void actIdIsTakenFromTheDetailPageUrl() {
        WebActivity web = openEvent();
        String detail = server.origin() + "/service/app/lpzapp/activity/detail?";
        load(web, server.origin() + "/service/app/lpzapp/activity/leaderboard?act_id=2");
        // A leaderboard URL with an act_id does not fetch an event within 500 ms.
        assertFalse(Host.waitFor(() -> web.mActiveInfo != null, 500));
        load(web, detail + "org_flag=" + ConsHB.ORG_FLAG + "&act_id=2");
        // act_id is read from the detail URL whichever order the parameters come in.
        assertTrue(Host.waitFor(() -> web.mActiveInfo != null, 5000));
        assertEquals(2, web.mActiveInfo.id);
        // Clearing mActiveInfo makes the next fetch visible.
        web.mActiveInfo = null;
        load(web, detail + "act_id=3&org_flag=" + ConsHB.ORG_FLAG);
        assertTrue(Host.waitFor(() -> web.mActiveInfo != null, 5000));
        assertEquals(3, web.mActiveInfo.id);
        load(web, detail + "act_id=1");
        // A detail URL without org_flag leaves the event at id 3 for the 500 ms wait.
        assertFalse(Host.waitFor(() -> web.mActiveInfo.id != 3, 500));
    }

    @Test
    public void certificateDecodesWithAJpegPrefixOrNone() throws Exception {
        WebActivity web = openEvent();
        // A JPEG data URL decodes, and so does bare base64 with no prefix at all.
        bridge(web).saveCertificate("data:image/jpeg;base64," + image("jpg", 30, 50));
        assertInGallery(30, 50);
        bridge(web).saveCertificate(image("png", 70, 20));
        assertInGallery(70, 20);
    }
}
