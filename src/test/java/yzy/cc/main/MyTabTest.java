/*
 * Exercises the my tab of MainActivity against the local server. Each test signs a user in by
 * mobile through the server's API, stores that user in preferences as a login would, launches past
 * the splash and selects the tab. Outcomes are read from the tab's views, opened web URLs, started
 * activities, toasts, the stored user and the user returned by the server's mine endpoint.
 * Pointing hui.http.origin at loopback port 1 makes the app's requests fail, and tests restore it
 * before relying on the server again.
 */
package yzy.cc.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.l1512.frame.enter.lib.ImageCropActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import stubserver.Host;
import yzy.cc.AppTest;
import yzy.cc.base.ConsHB;
import yzy.cc.main.home.WebActivity;
import yzy.cc.main.my.LoginActivity;
import yzy.cc.util.gallery.GalleryActivity;
import yzy.cc.util.gallery.GalleryHelper;
import yzy.cc.util.gallery.ImageInfo;
import yzy.cc.webkit.WebLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyTabTest extends AppTest {

    @Test
    public void profileShowsMineDataAndRefreshes() {
        JsonObject user = signIn("13800007001");
        // The visible bind row reflects this binding of WeChat on the server beforehand.
        api("/user/bindWXByCode", "code=wx7001&user_id=" + user.get("id").getAsString() + token(user));
        MainActivity main = openMyTab(true);
        assertEquals("用户7001", text(main, R.id.tv_user));
        assertEquals(View.VISIBLE, main.findViewById(R.id.relative_wx_bind).getVisibility());
        assertEquals("V 1.0", text(main, R.id.tv_version));
        // no image yet: /f/d/ answers 404 and the default head shows
        ImageView avatar = main.findViewById(R.id.iv_user);
        assertTrue(Host.waitFor(() -> avatar.getDrawable() != null
                && shadowOf(avatar.getDrawable()).getCreatedFromResId() == R.drawable.icon_def_head, 5000));

        // A name changed on the server shows only after a pull to refresh reloads the mine data.
        api("/user/modify_info", "realname=新名字" + token(user));
        pullToRefresh(main);
        assertEquals("新名字", text(main, R.id.tv_user));
    }

    @Test
    public void rowsOpenTheirPagesWithTokenAndOrgFlag() {
        JsonObject user = signIn("13800000002");
        // a right answer gives a draw: the winners' page then has something to show
        send(server.origin() + "/service/app/lpzapp/question?act_id=1", "answer=1" + token(user));
        send(server.origin() + "/service/app/lpzapp/luckydraw/luckydraw?id=1", "draw=1" + token(user));
        MainActivity main = openMyTab(true);
        // Every row's URL must end with the token followed by ConsHB.ORG_FLAG, in that order.
        String tail = "access_token=" + user.get("access_token").getAsString() + "&org_flag=" + ConsHB.ORG_FLAG;
        assertTrue(openedUrl(main, R.id.relative_active).endsWith("/service/app/lpzapp/my/activity?" + tail));
        String setting = openedUrl(main, R.id.relative_setting);
        // The settings page also carries the name, mobile and image the server holds for this
        // seeded mobile.
        assertTrue(setting, setting.contains("/service/app/lpzapp/setting?") && setting.contains("realname=王小走")
                && setting.contains("mobile=13800000002") && setting.contains("img=head_wang") && setting.contains(tail));
        assertTrue(openedUrl(main, R.id.relative_certificate).endsWith("/service/app/lpzapp/my/certificate?" + tail));
        assertTrue(openedUrl(main, R.id.relative_hintlucky).endsWith("/service/app/lpzapp/luckydraw/record?" + tail));
    }

    @Test
    public void unbindWxAndCancelAccountConfirmPostAndGoToLogin() {
        JsonObject user = signIn("13800007003");
        api("/user/bindWXByCode", "code=wx7003&user_id=" + user.get("id").getAsString() + token(user));
        MainActivity main = openMyTab(true);
        // Unbinding asks for confirmation; then the screen finishes with a toast and login opens,
        // and the server's user must have lost app_opentid.
        main.findViewById(R.id.relative_wx_bind).performClick();
        confirm("解绑后无法使用微信登录");
        assertTrue(Host.waitFor(main::isFinishing, 5000));
        assertEquals("解绑成功", toast());
        assertEquals(LoginActivity.class, Host.next().getClass());
        assertFalse(mine(user).has("app_opentid"));

        // A fresh login for the same mobile, for the cancel-account flow on the sign-out row.
        user = signIn("13800007003");
        main = openMyTab(true);
        main.findViewById(R.id.relative_sign_out).performClick();
        confirm("确定要注销您的账号吗?");
        assertTrue(Host.waitFor(main::isFinishing, 5000));
        assertEquals(LoginActivity.class, Host.next().getClass());
    }

    @Test
    public void logoutConfirmsAndOpensLogin() {
        signIn("13800007004");
        MainActivity main = openMyTab(true);
        main.findViewById(R.id.exit_login).performClick();
        confirm("确定要退出登录吗？");
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class, Host.next().getClass());
        // Logging out must also clear the stored user.
        assertNull(prefs().getString(ConsHB.USERINFO, null));
    }

    @Test
    public void avatarAsksPermissionsThenTakesPhotoUploadsAndModifies() throws Exception {
        JsonObject user = signIn("13800007005");
        MainActivity main = openMyTab(true);
        // Without camera and storage permission, the first tap explains and requests them; after
        // granting, the next tap offers photo or album.
        main.findViewById(R.id.iv_user).performClick();
        confirm("上传图片和更换头像需要访问");
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.iv_user).performClick();
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("打开方式", chooser.getTitle().toString());
        assertEquals("[拍照, 相册]", Arrays.toString(chooser.getItems()));
        chooser.clickOnItem(0);
        // Choosing photo starts ImageCropActivity for a result, with the camera action.
        Intent cropIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("action-camera", cropIntent.getStringExtra("ACTION"));

        // the camera (device) writes a photo where ImageCropActivity asked it to
        ImageCropActivity crop = (ImageCropActivity) Host.start(cropIntent);
        Intent camera = shadowOf(crop).getNextStartedActivityForResult().intent;
        // A 900x700 JPEG is registered at the camera's output URI. The camera result goes to the
        // crop activity, whose own result is then handed back to the main screen.
        shadowOf(crop.getContentResolver()).registerInputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                new ByteArrayInputStream(jpeg(900, 700)));
        shadowOf(crop).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(main).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        Host.idle(0);

        confirm("确定要修改头像吗?");
        // Confirming starts the upload and modify_info; the wait ends when the stored user holds
        // an img, which must equal the value the server now returns.
        assertTrue(Host.waitFor(() -> prefs().getString(ConsHB.USERINFO, "").contains("\"img\""), 10000));
        String img = mine(user).get("img").getAsString();
        assertTrue(prefs().getString(ConsHB.USERINFO, "").contains("\"img\":\"" + img + "\""));
        ImageView avatar = main.findViewById(R.id.iv_user);
        assertTrue(Host.waitFor(() -> avatar.getDrawable() instanceof RoundedBitmapDrawable, 5000));
        assertTrue(((RoundedBitmapDrawable) avatar.getDrawable()).isCircular());
    }

    @Test
    public void rowsIgnoreTapsWithoutDataOrWithAnEmptyUrl() throws Exception {
        signIn("13800007006");
        System.setProperty("hui.http.origin", "http://127.0.0.1:1");
        MainActivity main = openMyTab(false);
        pullToRefresh(main); // fails: the spinner stops, the data stays missing
        // Empties the queue first, so the null peek below sees only activities the row taps might
        // start.
        drainStarted();
        // The dialog count before the taps; none may be added.
        int dialogs = ShadowDialog.getShownDialogs().size();
        for (int row : new int[]{R.id.relative_active, R.id.relative_setting, R.id.relative_wx_bind,
                R.id.relative_sign_out, R.id.relative_certificate, R.id.relative_hintlucky, R.id.exit_login}) {
            main.findViewById(row).performClick();
        }
        Host.idle(0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertFalse(main.isFinishing());

        // a new user has no certificate nor draws: the server sends those urls empty
        System.setProperty("hui.http.origin", server.origin());
        pullToRefresh(main);
        assertEquals("用户7006", text(main, R.id.tv_user));
        main.findViewById(R.id.relative_certificate).performClick();
        main.findViewById(R.id.relative_hintlucky).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        main.findViewById(R.id.relative_active).performClick();
        assertEquals(WebActivity.class, Host.next().getClass());
    }

    @Test
    public void avatarIsModifiedOnlyAfterItsUploadSucceeds() throws Exception {
        JsonObject user = signIn("13800007007");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = openMyTab(true);
        main.findViewById(R.id.iv_user).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The album item opens GalleryActivity, limited to one file.
        Activity gallery = Host.next();
        assertEquals(GalleryActivity.class, gallery.getClass());
        assertEquals(1, gallery.getIntent().getIntExtra("fileCount", 0));
        // the gallery hands its one pick to the callback the tab left for it
        File photo = new File(app().getCacheDir(), "pick.jpg");
        Files.write(photo.toPath(), jpeg(300, 300));
        // The tab left its callback under MainActivity's class name; calling it with a 300x300
        // JPEG from the cache dir acts as the user's pick.
        GalleryHelper.<GalleryHelper.GalleryCallback>getCallback(MainActivity.class.getName())
                .callback(Collections.singletonList(new ImageInfo(photo.getPath())));
        Host.idle(0);

        System.setProperty("hui.http.origin", "http://127.0.0.1:1");
        // The loading dialog is taken before confirming; the wait ends when it is the latest
        // dialog and daisyCount is back at 0, so the failed upload has finished.
        Dialog daisy = main.getCtxProxy().getDaisy();
        confirm("确定要修改头像吗?");
        // compressed, then the upload fails: its request is over, no modify_info follows
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() == daisy && main.getCtxProxy().daisyCount == 0, 10000));
        // Neither the server nor the stored user holds an img afterwards.
        assertFalse(mine(user).has("img"));
        assertFalse(prefs().getString(ConsHB.USERINFO, "").contains("\"img\""));
    }

    // ---------- helpers ----------

    /** Signs in through the server's API and stores the user as the app does after login. */
    private static JsonObject signIn(String mobile) {
        api("/user/sendcode", "mobile=" + mobile);
        // Reads back the code the server issued through lastCode, then stores the login's data
        // object as the app would.
        JsonObject user = api("/user/login", "mobile=" + mobile + "&code=" + server.lastCode(mobile)).getAsJsonObject("data");
        prefs().edit().putString(ConsHB.USERINFO, user.toString()).commit();
        return user;
    }

    private static String token(JsonObject user) {
        // Starts with & to append to a form; mine strips that & when the token is the whole form.
        return "&access_token=" + user.get("access_token").getAsString();
    }

    private static android.content.SharedPreferences prefs() {
        return app().getSharedPreferences(ConsHB.PREFS_VAL, Context.MODE_PRIVATE);
    }

    private static JsonObject api(String path, String form) {
        // A body that is not a JSON object throws here.
        return JsonParser.parseString(send(server.origin() + "/service" + path, form)).getAsJsonObject();
    }

    private static String send(String url, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            // An error status makes getInputStream throw IOException; that failure and any other
            // come back unchecked, so callers need no throws clause.
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] jpeg(int w, int h) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Colours follow x * y * 7919, so pixels vary across the image; the product can overflow
        // int, as 899 * 699 * 7919 does for the 900x700 photo, which only changes the colour bits.
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) image.setRGB(x, y, x * y * 7919);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Starts the app and taps the my tab; waits for the mine data. */
    private MainActivity openMyTab(boolean loaded) {
        MainActivity main = (MainActivity) launchPastSplash();
        // Selects the tab as a tap would; idling lets the fragment attach before its views are
        // read.
        main.navigationView.setSelectedItemId(R.id.navigation_my);
        Host.idle(0);
        // Passing false is for runs where the mine request fails and the name stays empty.
        if (loaded) assertTrue(Host.waitFor(() -> text(main, R.id.tv_user).length() > 0, 5000));
        return main;
    }

    private static void drainStarted() {
        // The loop body is empty because getNextStartedActivity removes each entry it returns.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    private static JsonObject mine(JsonObject user) {
        // The user as the server now holds it, apart from what the app shows.
        return api("/app/lpzapp/mine", token(user).substring(1)).getAsJsonObject("data").getAsJsonObject("user");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a row and returns the url of the web page it opened. */
    private static String openedUrl(MainActivity main, int row) {
        main.findViewById(row).performClick();
        WebActivity web = (WebActivity) Host.next();
        // The URL as loaded, after AppWebView.loadUrl resolved it against the origin.
        return shadowOf(((WebLayout) web.findViewById(R.id.webLayout)).getWebView()).getLastLoadedUrl();
    }

    /** The latest dialog's message starts with msg: tap its positive button. */
    private static void confirm(String msg) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A prefix match, so longer messages still pass.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(msg));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
    }
}
