/*
 * Drives the app's sign-in flows end to end under Robolectric against the stub server that AppTest
 * exposes as server. Each test launches past the splash screen, acts on views with the inherited
 * click and type helpers, and uses Host to wait for the looper until the server has recorded a
 * code or a request's parameters. login asserts that the launch reaches LoginActivity. smsLogin
 * requests, reads back and enters the code the server issued. wxAuth injects a WeChat auth reply
 * into WXEntryActivity. Sign-in state lives in the application's user field and in shared
 * preferences, which tests clear or read back to model a restart.
 */
package yzy.cc.main.my;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import com.l1512.frame.enter.lib.callback.HttpCallback;
import com.l1512.frame.enter.lib.callback.RespEntity;
import com.l1512.frame.enter.lib.excption.CodeException;
import com.l1512.frame.enter.lib.excption.ExceptionType;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import stubserver.Host;
import yzy.cc.AppTest;
import yzy.cc.base.ConsHB;
import yzy.cc.base.HttpRequest;
import yzy.cc.base.TSIApp;
import yzy.cc.bean.User;
import yzy.cc.main.MainActivity;
import yzy.cc.main.R;
import yzy.cc.main.StartActivity;
import yzy.cc.main.home.WebActivity;
import yzy.cc.main.service.StepService;
import yzy.cc.main.stepcounter.StepCounterActivity;
import yzy.cc.main.wxapi.WXEntryActivity;
import yzy.cc.util.StepCacheHelper;
import yzy.cc.webkit.WebLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTest {
    /** The consent pages' paths: the app builds them on its own host, and the pages load from the server. */
    private static final String PROTOCOL = "/service/app/lpzapp/jcDemo/lpz_protocol?";
    private static final String USER_PROTOCOL = "/service/app/lpzapp/jcDemo/lpz_user_protocol?";

    /**
     * Each call makes a fresh launch. A second call in the same test therefore sees whatever
     * consent or user state the first one stored.
     */
    private LoginActivity login() {
        Activity next = launchPastSplash();
        assertEquals(LoginActivity.class, next.getClass());
        return (LoginActivity) next;
    }

    private static boolean checked(Activity a) {
        // The login screen's consent checkbox. Later launches read its ticked state as remembered
        // consent.
        return ((CheckBox) a.findViewById(R.id.cb_private_protocol)).isChecked();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The page the next started screen (a WebActivity) loads. */
    private static String nextPage() {
        // Host.next yields the next started activity. The WebView shadow reports the last URL
        // passed to it, so the page address is read without rendering anything.
        Activity web = Host.next();
        assertEquals(WebActivity.class, web.getClass());
        return shadowOf(((WebLayout) web.findViewById(R.id.webLayout)).getWebView()).getLastLoadedUrl();
    }

    /** Signs in with the SMS code on the login screen; returns the opened screen. */
    private Activity smsLogin(Activity screen, int button, String mobile) {
        // The number must be typed before the code button is pressed, since the screen rejects a
        // code request without one.
        type(screen, R.id.et_mobile, mobile);
        click(screen, R.id.tv_getcode);
        // The code is generated by the stub server. Waiting up to 5000 ms for the server's record
        // of it makes sure the send request has completed before the code is read and typed.
        assertTrue(Host.waitFor(() -> server.lastCode(mobile) != null, 5000));
        type(screen, R.id.et_code, server.lastCode(mobile));
        click(screen, button);
        // Success is detected by the screen finishing. Only after that is the next started
        // activity the one the login opened.
        assertTrue(Host.waitFor(screen::isFinishing, 5000));
        return Host.next();
    }

    /** WeChat answers an auth request: its intent reaches the app's WXEntryActivity. */
    private static void wxAuth(String code) {
        // The bundle carries the auth code from SendAuth.Resp plus the wx_token_key entry, in the
        // form MMessageActV2 sends. The app therefore handles it as a reply delivered through the
        // WeChat SDK channel.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app().getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        // The sending context reports WeChat's package name, so the message arrives as if sent by
        // WeChat. The app's own entry activity is named directly as the target.
        MMessageActV2.send(new ContextWrapper(app()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        // WXEntryActivity must be the started screen and must already be finishing once it has
        // handled the reply.
        Activity entry = Host.next();
        assertEquals(WXEntryActivity.class, entry.getClass());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void startOpensStepSessionAndSecondLaunchCloses() {
        // A stored step status of 2 is set before launch; with it, the next assertion expects the
        // launch to land on StepCounterActivity. The service is built and registered for binding
        // up front because the screen binds to it.
        StepCacheHelper.setStepStatus(app(), 2);
        StepService service = Robolectric.buildService(StepService.class).create().get();
        shadowOf((Application) app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), StepService.class), service.onBind(null));
        assertEquals(StepCounterActivity.class, launchPastSplash().getClass());

        // A second StartActivity that is not the task root finishes at once. Idling 2100 ms then
        // confirms it started no screen in that window.
        ActivityController<StartActivity> again = Robolectric.buildActivity(StartActivity.class);
        shadowOf(again.get()).setIsTaskRoot(false);
        again.setup();
        assertTrue(again.get().isFinishing());
        Host.idle(2100);
        assertNull(Host.next());
    }

    @Test
    public void consentAgreedTicksBoxAndIsRemembered() {
        LoginActivity first = login();
        // On the first login the consent dialog is showing. Agreeing closes it and ticks the
        // checkbox.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(checked(first));

        LoginActivity second = login();
        // On the second launch the latest dialog is still the first one, so no new consent dialog
        // was created. The box comes up ticked from the stored agreement.
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
        assertTrue(checked(second));
    }

    @Test
    public void consentLinksOpenProtocolsAndCancelLeavesBoxClear() {
        LoginActivity login = login();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView content = dialog.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        // The dialog text holds exactly two clickable spans. Each must open a WebActivity on the
        // stub server's origin; the span's own text picks the expected path, PROTOCOL for one
        // literal and USER_PROTOCOL otherwise.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            link.onClick(content);
            String page = nextPage();
            String name = text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
            assertTrue(page, page.startsWith(server.origin() + (name.equals("《隐私政策》") ? PROTOCOL : USER_PROTOCOL)));
        }
        // Cancelling closes the dialog and leaves the box clear. The two protocol links under the
        // form then open the same two pages.
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(checked(login));

        click(login, R.id.tv_private_protocol);
        assertTrue(nextPage().startsWith(server.origin() + PROTOCOL));
        click(login, R.id.tv_user_protocol);
        assertTrue(nextPage().startsWith(server.origin() + USER_PROTOCOL));
    }

    @Test
    public void smsCodeNeedsConsentAndMobileThenCountsDown() {
        LoginActivity login = login();
        // The order of these checks matters. Without consent, the code request fails with the
        // consent toast. With the box ticked but no number, it fails with the mobile toast.
        // Neither attempt sends a code.
        click(login, R.id.tv_getcode);
        assertEquals("请同意隐私协议", toast());
        click(login, R.id.cb_private_protocol);
        click(login, R.id.tv_getcode);
        assertEquals("请填写手机号", toast());

        type(login, R.id.et_mobile, "13800002001");
        click(login, R.id.tv_getcode);
        assertTrue(Host.waitFor(() -> server.lastCode("13800002001") != null, 5000));
        // One second after the code was sent, the button shows a countdown value from 50 to 59 and
        // stays disabled. Another 60 seconds end the countdown, which restores the reset label and
        // enables the button.
        Host.idle(1000);
        assertTrue(text(login, R.id.tv_getcode).matches("剩余5\\d秒"));
        assertFalse(login.findViewById(R.id.tv_getcode).isEnabled());
        Host.idle(60000);
        assertEquals("重新获取", text(login, R.id.tv_getcode));
        assertTrue(login.findViewById(R.id.tv_getcode).isEnabled());
    }

    @Test
    public void loginChecksCodeStoresUserWhichARestartReadsBack() {
        LoginActivity login = login();
        click(login, R.id.cb_private_protocol);
        type(login, R.id.et_mobile, "13800002002");
        // A login with no code fails locally at once. A wrong code (the real one with 0 appended)
        // is rejected by the server, so that toast is awaited rather than read immediately.
        click(login, R.id.btn_login);
        assertEquals("请填写验证码", toast());
        click(login, R.id.tv_getcode);
        assertTrue(Host.waitFor(() -> server.lastCode("13800002002") != null, 5000));
        type(login, R.id.et_code, server.lastCode("13800002002") + "0");
        click(login, R.id.btn_login);
        assertTrue(Host.waitFor(() -> "验证码错误".equals(toast()), 5000));

        Activity main = smsLogin(login, R.id.btn_login, "13800002002");
        assertEquals(MainActivity.class, main.getClass());
        // The signed-in user is held on the application object and also serialised into
        // preferences under USERINFO. The stored string must contain the token.
        User user = ((TSIApp) app()).user;
        assertEquals("13800002002", user.mobile);
        String stored = app().getSharedPreferences(ConsHB.PREFS_VAL, Context.MODE_PRIVATE).getString(ConsHB.USERINFO, "");
        assertTrue(stored.contains(user.access_token));
        // Signed out, the login request carries the base parameters but no empty token.
        Map<String, String> sent = server.lastParams("/user/login");
        assertEquals("YOUR_ORG_FLAG", sent.get("org_flag"));
        assertEquals("1.0", sent.get("G_V"));
        assertEquals("1", sent.get("G_T"));
        assertFalse(sent.containsKey("access_token"));

        // A restart: the in-memory user is gone, the stored one is read back and signs the requests.
        ((TSIApp) app()).user = null;
        assertEquals(MainActivity.class, launchPastSplash().getClass());
        // The main screen's first request is awaited. Its access_token must equal the stored
        // user's, which shows the user was restored from preferences; the in-memory user is
        // repopulated as well.
        assertTrue(Host.waitFor(() -> server.lastParams("/app/lpzapp/main") != null, 5000));
        assertEquals(user.access_token, server.lastParams("/app/lpzapp/main").get("access_token"));
        assertEquals(user.mobile, ((TSIApp) app()).user.mobile);
    }

    @Test
    public void expiredSessionOpensLogin() {
        // A stored user with the token "expired": the main screen still opens first. The failed
        // request's toast is then awaited, and the login screen must be the next one started.
        app().getSharedPreferences(ConsHB.PREFS_VAL, Context.MODE_PRIVATE).edit()
                .putString(ConsHB.USERINFO, "{\"id\":3,\"mobile\":\"13800002003\",\"access_token\":\"expired\"}").commit();
        assertEquals(MainActivity.class, launchPastSplash().getClass());
        assertTrue(Host.waitFor(() -> ShadowToast.showedToast("用户已过期，请重新登录"), 5000));
        assertEquals(LoginActivity.class, Host.next().getClass());
    }

    @Test
    public void wechatLoginNeedsWechatAndUnboundAccountGoesToBinding() {
        LoginActivity login = login();
        click(login, R.id.cb_private_protocol);
        // No WeChat package is installed here, so tapping WeChat login only shows a toast. The
        // auth reply is then injected directly, as if WeChat had answered.
        click(login, R.id.iv_wxlogin);
        assertEquals("请先安装微信客户端", toast());

        wxAuth("wx-code-new");
        assertTrue(Host.waitFor(login::isFinishing, 5000));
        // For this code the app finishes login and opens WxBindActivity, passing the openid as its
        // intent value. The only check on the openid is that it starts with "o".
        Activity bind = Host.next();
        assertEquals(WxBindActivity.class, bind.getClass());
        assertTrue(((String) ((WxBindActivity) bind).getIntentValue()).startsWith("o"));
    }

    @Test
    public void phoneBindingLinksWechatSoItsNextLoginSignsIn() throws Exception {
        LoginActivity login = login();
        wxAuth("wx-code-bind");
        assertTrue(Host.waitFor(login::isFinishing, 5000));
        Activity bind = Host.next();
        // Binding validates locally, mobile first for both the code button and the bind button,
        // then the code. smsLogin then completes the binding like an ordinary SMS login.
        assertEquals("绑定手机号", text(bind, R.id.header_btn_title));
        click(bind, R.id.tv_getcode);
        assertEquals("请填写手机号", toast());
        click(bind, R.id.btn_wx_bind);
        assertEquals("请填写手机号", toast());
        type(bind, R.id.et_mobile, "13800002004");
        click(bind, R.id.btn_wx_bind);
        assertEquals("请填写验证码", toast());
        Activity main = smsLogin(bind, R.id.btn_wx_bind, "13800002004");
        assertEquals(MainActivity.class, main.getClass());
        // The login request sent by binding carries the openid under app_opentid. That request is
        // what ties the WeChat account to the phone number on the server.
        String openid = ((WxBindActivity) bind).getIntentValue();
        assertEquals(openid, server.lastParams("/user/login").get("app_opentid"));

        // Signed out (the login screen clears the user), the same WeChat account signs in without a code.
        Activity again = Host.start(new Intent(app(), LoginActivity.class));
        // The same auth code now leads straight to the main screen, signed in as the bound number.
        wxAuth("wx-code-bind");
        assertTrue(Host.waitFor(again::isFinishing, 5000));
        assertEquals(MainActivity.class, Host.next().getClass());
        assertEquals("13800002004", ((TSIApp) app()).user.mobile);
    }

    @Test
    public void rulesOfParamsWebUrlsAndFailures() {
        // Empty and null values are dropped, and the later empty put for "a" removes its earlier
        // value, so only c remains.
        HttpRequest.ParamsMap params = new HttpRequest.ParamsMap();
        params.put("a", "1");
        params.put("a", "");
        params.put("b", (String) null);
        params.put("c", 3);
        assertEquals("{c=3}", params.toString());

        LoginActivity login = login();
        Map<String, String> query = new HashMap<>();
        query.put("act_id", "5");
        // buildWebUrl appends the query and the base parameters joined by &. An existing ? is
        // kept, a URL without one gains one, and in both cases no trailing & is left.
        String url = login.buildWebUrl("https://portal.example/p?x=1", query);
        assertTrue(url, url.startsWith("https://portal.example/p?x=1&"));
        assertTrue(url, url.contains("&act_id=5") && url.contains("org_flag=YOUR_ORG_FLAG") && !url.endsWith("&"));
        url = login.buildWebUrl("https://portal.example/p", null);
        assertTrue(url, url.startsWith("https://portal.example/p?") && url.contains("org_flag=YOUR_ORG_FLAG") && !url.endsWith("&"));

        // An unknown path fails as DATA with the server's message as toast, and a page that is not
        // JSON fails as JSON with the parse toast.
        assertFailure(login, HttpRequest.URL + "/service/no/such", ExceptionType.DATA, "接口不存在");
        assertFailure(login, HttpRequest.URL + "/service/app/lpzapp/jcDemo/lpz_protocol", ExceptionType.JSON, "JSON解析失败");
        // With the HTTP origin property pointed at port 1 on the loopback address, the request
        // cannot connect and fails as NET with no toast. ShadowToast.reset clears the earlier
        // toast so that the null check is meaningful.
        System.setProperty("hui.http.origin", "http://127.0.0.1:1");
        ShadowToast.reset();
        assertFailure(login, HttpRequest.URL + "/service/user/sendcode", ExceptionType.NET, null);
    }

    /**
     * Records the CodeException passed to handlerFailed, then delegates to the default handling,
     * which is what shows any toast. It waits up to 5000 ms for the failure. onResponse stays
     * empty because every call here is expected to fail.
     */
    private static void assertFailure(LoginActivity screen, String url, ExceptionType type, String toast) {
        // A one-element array lets the anonymous callback hand the exception back to this method.
        final CodeException[] failed = new CodeException[1];
        screen.httpPost(url, new HashMap<>(), new HttpCallback<Object>(false) {
            @Override
            public void onResponse(RespEntity<Object> respEntity) {
            }

            @Override
            public void handlerFailed(CodeException e) {
                failed[0] = e;
                super.handlerFailed(e);
            }
        });
        assertTrue(Host.waitFor(() -> failed[0] != null, 5000));
        assertEquals(type, failed[0].getExc_type());
        assertEquals(toast, toast());
    }
}
