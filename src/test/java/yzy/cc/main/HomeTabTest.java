/*
 * Drives MainActivity from the launcher under Robolectric against the local server that AppTest
 * starts. Each test signs a user in through the server's HTTP API and stores that user in the
 * app's preferences as a login would. It then acts as user and device: sensor readings, WeChat
 * replies, a location fix and package signatures go in through Robolectric shadows. Results are
 * read from views, showing dialogs, started intents and the form the server last received for an
 * endpoint. signInAs sets the token field that api calls, signUp and URL checks use, and home
 * signs in only while that field is null.
 */
package yzy.cc.main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import stubserver.Host;
import yzy.cc.AppTest;
import yzy.cc.base.ConsHB;
import yzy.cc.bean.HomeSection;
import yzy.cc.main.home.MomentsListActivity;
import yzy.cc.main.home.WebActivity;
import yzy.cc.main.wxapi.WXEntryActivity;
import yzy.cc.util.StepCacheHelper;
import yzy.cc.webkit.WebLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, the home tab and today's steps, from the launcher against the stand-in server. */
public class HomeTabTest extends AppTest {
    /**
     * Upload endpoint without the /service prefix that api adds; server.lastParams(STEP) gives the
     * form of the app's latest upload.
     */
    private static final String STEP = "/onfootStepDay/processStep";
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION};
    /**
     * Token of the user signInAs stored last; null in a fresh test instance, which home takes as
     * its cue to sign a user in.
     */
    private String token;

    @Test
    public void bottomNavigationOpensEachTabAndReusesIt() throws IOException {
        MainActivity main = home();
        Fragment first = shown(main);
        assertTrue(first instanceof HomeFragment);
        click(main, R.id.navigation_counter);
        Fragment counter = shown(main);
        assertTrue(counter instanceof StepCounterFragment);
        click(main, R.id.navigation_my);
        assertTrue(shown(main) instanceof MyFragment);
        click(main, R.id.navigation_home);
        // Same instance, not just the same type: a revisited tab must reuse the fragment created
        // on its first visit.
        assertSame(first, shown(main));
        click(main, R.id.navigation_counter);
        assertSame(counter, shown(main));
    }

    /** Version comparison, the required-update dialog and the signature check. */
    @Test
    public void updateCheckOffersNewerVersionsAndInstallsOnlyApksSignedLikeTheApp() throws IOException {
        signIn();
        Host.start(new Intent(app(), MainActivity.class));
        assertTrue(Host.waitFor(() -> server.lastParams("/app/lpzapp/checkVersion") != null, 5000));
        // A condition that never holds makes waitFor a fixed 500 ms pause, time for any dialog to
        // appear before asserting there is none.
        Host.waitFor(() -> false, 500);
        assertNull(alert()); // same version
        try {
            server.release("1.0.1", false, new byte[0]); // three parts, compared part by part
            Host.start(new Intent(app(), MainActivity.class));
            updateDialog("1.0.1").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // true makes 1.2 a required update, so its dialog must be non-cancelable with the
            // negative button hidden; the 4096-byte body gives the download content to fetch.
            server.release("1.2", true, new byte[4096]);
            // With the app signed 30820001 and the archive 4f4f, the mismatched file must be gone
            // once the download reaches 100.
            sign("4f4f");
            Host.start(new Intent(app(), MainActivity.class));
            AlertDialog update = updateDialog("1.2");
            assertFalse(shadowOf(update).isCancelable());
            assertEquals(View.GONE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
            assertEquals(100, download(update, "1.2").getProgress());
            assertFalse(apk().exists()); // other signer: deleted

            // Optional again and now signed like the app: the download ends in an ACTION_VIEW
            // intent for the package archive type, and the file stays on disk.
            server.release("1.3", false, new byte[4096]);
            sign("30820001");
            Host.start(new Intent(app(), MainActivity.class));
            update = updateDialog("1.3");
            assertEquals("取消", update.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            assertEquals(100, download(update, "1.3").getProgress());
            Intent install = lastStarted();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue(apk().exists());
        } finally {
            // Back to 1.0 even after a failed assertion, so later launches in other tests offer no
            // update.
            server.release("1.0", false, new byte[0]);
        }
    }

    @Test
    public void aFailedUpdateDownloadClosesItsProgressDialog() throws IOException {
        signIn();
        try {
            server.release("1.1", false, new byte[4096]);
            Host.start(new Intent(app(), MainActivity.class));
            AlertDialog update = updateDialog("1.1");
            // The origin changes only after the dialog showed, so the check succeeded but the
            // download goes under /down; download asserts that the progress dialog still closes in
            // time.
            System.setProperty("hui.http.origin", server.origin() + "/down"); // the download fails
            download(update, "1.1");
        } finally {
            server.release("1.0", false, new byte[0]);
        }
    }

    @Test
    public void aMiniProgramAnswerWithoutAFigureStillCloses() {
        // The reply holds no step figure, yet WXEntryActivity must still be finishing.
        assertTrue(wxReply("").isFinishing());
    }

    @Test
    public void xlLinkOpensActivityDetailAndBackGoesToLauncher() throws IOException {
        signIn();
        // An xl link carrying act_id=2 starts MainActivity as an outside link would; it must pass
        // on to a WebActivity.
        MainActivity main = (MainActivity) Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("xl://open?act_id=2"))
                .setClass(app(), MainActivity.class));
        String url = ((WebActivity) Host.next()).getIntentValue(0);
        // The URL doubles as the failure message; it must name the detail page, the event from the
        // link and the user's token.
        assertTrue(url, url.contains("/service/app/lpzapp/activity/detail?") && url.contains("act_id=2") && url.contains(token));
        main.onBackPressed();
        assertTrue(lastStarted().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void homeShowsServerDataOpensNamedScreensAndRefreshRunsTheChecks() throws IOException {
        signIn("act_id=2&tuan_id=1");
        MainActivity main = home();
        assertEquals("团", text(main, R.id.tv_active_type_unit));
        assertEquals("[-, -, -]", cells(main).toString());
        // A sync reporting 0 followed by a refresh must replace every dash, with valid steps first
        // at 0.
        sync(main, "0");
        refresh(main);
        List<String> cells = cells(main); // valid steps, personal rank, team rank
        assertEquals(3, cells.size());
        assertEquals("0", cells.get(0));
        assertFalse(cells.contains("-"));
        assertTrue(text(main, R.id.tv_label_step_info).startsWith("距今日有效步数上限还差"));

        List<HomeSection> data = ((BaseQuickAdapter) list(main).getAdapter()).getData();
        // Each row becomes one token: headers by title, placeholders as _, type 2 rows as 2x plus
        // their count of past events, and others by item type. The loop also keeps the topic
        // header index and the first type 1 row for the taps below.
        List<String> shape = new ArrayList<>();
        int topicHeader = -1, event = -1;
        for (int i = 0; i < data.size(); i++) {
            HomeSection s = data.get(i);
            shape.add(s.isHeader ? s.header : s.isPlaceholder ? "_" : s.itemType == 2 ? "2x" + s.historyevents.size() : "" + s.itemType);
            if (s.isHeader && "热门话题".equals(s.header)) topicHeader = i;
            if (!s.isHeader && s.itemType == 1 && event < 0) event = i;
        }
        // Two type 1 events, one type 2 row holding two past events, three type 3 topics then a
        // placeholder, and two type 4 rows, each group under its header.
        assertEquals("[徒步活动, 1, 1, 往期赛事, 2x2, 热门话题, 3, 3, 3, _, 领走者资讯, 4, 4]", shape.toString());

        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.vp_banner)).getChildAt(0)).getChildAt(0).performClick();
        assertTrue(pageUrl().contains("act_id=1"));
        ViewGroup modules = main.findViewById(R.id.flexlayout_module);
        modules.getChildAt(0).performClick(); // 徒步动态
        assertEquals(MomentsListActivity.class.getName(), lastStarted().getComponent().getClassName());
        modules.getChildAt(1).performClick(); // content_type 1
        assertTrue(pageUrl().contains("/service/app/lpzapp/info/list?"));
        // clickItem takes the data indexes found above: the topic header leads to the moments
        // list, and the first event row leads to its own event's page.
        clickItem(main, topicHeader);
        assertEquals(MomentsListActivity.class.getName(), lastStarted().getComponent().getClassName());
        clickItem(main, event);
        assertTrue(pageUrl().contains("act_id=" + data.get(event).active.id));

        // Joining event 1 now makes the next refresh offer its quiz, whose confirm button opens
        // the question page for that event.
        signUp("act_id=1");
        refresh(main);
        assertEquals("参与答题，答对可获得一次抽奖机会", ((TextView) dialogView(R.id.tv_hint)).getText().toString());
        dialogClick(R.id.btn_confirm);
        assertTrue(pageUrl().contains("/service/app/lpzapp/question?act_id=1"));
        // 12000 steps posted straight to the server change what refresh offers next: a hint
        // dialog, then, after confirming, the draw view.
        api(STEP, "phone_time=" + now() + "&step=12000&access_token=" + token);
        refresh(main);
        assertTrue(((TextView) dialogView(R.id.tv_hint1)).getText().toString().contains("五角星"));
        dialogClick(R.id.btn_confirm);
        refresh(main);
        dialogClick(R.id.luckview_iv_ok);
        // Starting the requested intent builds the real page; AppWebView.loadUrl resolved its URL
        // against the server origin.
        WebLayout page = Host.start(lastStarted()).findViewById(R.id.webLayout);
        String draw = shadowOf(page.getWebView()).getLastLoadedUrl();
        // The regex requires id=1 as a whole parameter, after ? or & and before & or the end, so
        // id=10 or xid=1 would fail.
        assertTrue(draw, draw.startsWith(server.origin() + "/service/app/lpzapp/luckydraw/luckydraw?") && draw.matches(".*[?&]id=1(&.*|$)"));

        click(main, R.id.btn_more_active);
        assertTrue(shown(main) instanceof StepCounterFragment);
    }

    @Test
    public void wxStepDialogOnceADayAsksPermissionsThenLaunchesTheMiniProgram() throws IOException {
        MainActivity main = home();
        // The daily WeChat step dialog shows by itself on first launch; without permissions,
        // tapping its image first shows an explanation whose positive button requests two.
        dialogView(R.id.iv_wx_miniProgram).performClick();
        AlertDialog ask = alert();
        assertEquals("参与活动需要运动与健康和定位权限", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);

        // Once granted, the launch goes ahead, but the test device has no WeChat client, hence the
        // toast.
        shadowOf(main.getApplication()).grantPermissions(PERMISSIONS);
        click(main, R.id.tv_start_wxmini);
        assertEquals("请先安装微信客户端", toast());

        Host.start(new Intent(app(), MainActivity.class)); // once a day
        // Of all dialogs shown during the test, only one holds the mini-program image.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.iv_wx_miniProgram) != null).count());
    }

    /** Also the sync arithmetic and the upload threshold. */
    @Test
    public void todayStepsFollowTheSensorAfterSyncAndAreUploaded() throws IOException {
        shadowOf((Application) app()).grantPermissions(PERMISSIONS);
        MainActivity main = home();
        steps(12000);
        // Before a sync, a reading alone shows nothing because there is no zero step yet.
        assertEquals("-", text(main, R.id.tv_valid_today_step));
        sync(main, "3000"); // reading 12000, WeChat 3000: zero step 9000
        // Valid steps are the reading minus the zero step: 12500 - 9000 = 3500. That figure is
        // shown, kept in act_current_step and uploaded with from_way 0 and the battery fields.
        steps(12500);
        assertEquals("3500", text(main, R.id.tv_valid_today_step));
        assertEquals(3500, main.act_current_step);
        uploaded("3500");
        assertEquals("0", server.lastParams(STEP).get("from_way"));
        assertTrue(server.lastParams(STEP).containsKey("battery") && server.lastParams(STEP).containsKey("is_charging"));

        // The pauses around the 12599 reading give any upload time to arrive, so an unchanged 3500
        // means none was sent.
        Host.waitFor(() -> false, 300);
        steps(12599); // grew by 99 < timer_minute 100: not uploaded
        Host.waitFor(() -> false, 300);
        assertEquals("3500", server.lastParams(STEP).get("step"));
        // 12600 - 9000 = 3600, which is 100 over the last upload, so it meets the threshold and is
        // sent.
        steps(12600);
        uploaded("3600");

        // A GPS fix must trigger an upload with from_way 1 and the fix's coordinates as text.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(114.3);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertTrue(Host.waitFor(() -> "1".equals(server.lastParams(STEP).get("from_way")), 5000));
        assertEquals("30.5", server.lastParams(STEP).get("latitude"));
        assertEquals("114.3", server.lastParams(STEP).get("longitude"));
    }

    @Test
    public void zeroStepRules_otherDayFigureRejected_parkedFigure_serverTotalRaisesOnce() throws IOException {
        shadowOf((Application) app()).grantPermissions(PERMISSIONS);
        MainActivity main = home();
        wxReply("3000"); // not launched from this screen today
        assertEquals("微信同步出错，请重新同步", toast());
        assertFalse(StepCacheHelper.isWxStepSync(main, false));

        sync(main, "3000"); // no reading yet: parked
        // The parked 3000 meets the first reading of 12000, giving zero step 12000 - 3000 = 9000;
        // the display shows 3000, and that figure is uploaded.
        steps(12000);
        assertEquals(9000, StepCacheHelper.getPhoneZeroStep(main));
        assertEquals("3000", text(main, R.id.tv_valid_today_step));
        uploaded("3000");

        api(STEP, "phone_time=" + now() + "&step=5000&access_token=" + token); // another device's total
        // The server's 5000 is above the local 3000, so the display takes 5000 and the zero step
        // drops by the 2000 gap, from 9000 to 7000.
        refresh(main);
        assertEquals("5000", text(main, R.id.tv_valid_today_step));
        assertEquals(7000, StepCacheHelper.getPhoneZeroStep(main));
        // A second, higher total of 6000 must leave the zero step at 7000: the raise from the
        // server applies once.
        api(STEP, "phone_time=" + now() + "&step=6000&access_token=" + token);
        refresh(main);
        assertEquals(7000, StepCacheHelper.getPhoneZeroStep(main));
    }

    @Test
    public void refreshShowsTheCertificateOfAnEndedEventWhoseTargetWasMet() throws IOException {
        signInAs("13800000003"); // a member of the ended 环湖徒步: target 80000, at most 25000 a day
        // Posts 30000 steps for each of the days 12 to 15 back; capped at 25000 a day, that counts
        // 100000, past the 80000 target.
        for (int d = 12; d < 16; d++) {
            String day = android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis() - d * 86400000L).toString();
            api(STEP, "phone_time=" + day + "&step=30000&access_token=" + token);
        }
        MainActivity main = home();
        refresh(main);
        assertEquals("恭喜完成「环湖徒步」", ((TextView) dialogView(R.id.tv_title)).getText().toString());
        dialogClick(R.id.btn_confirm);
        assertTrue(pageUrl().contains("/service/app/lpzapp/my/certificate"));
    }

    // ---------- helpers ----------

    private static String api(String path, String form) throws IOException {
        // Posts a form under /service and returns the raw answer; no content type is set, and an
        // error status surfaces as IOException from getInputStream.
        HttpURLConnection c = (HttpURLConnection) new URL(server.origin() + "/service" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A new user signs in through the server's API and is stored as after a login; signs up for events. */
    private void signIn(String... events) throws IOException {
        // The mobile is 139 plus eight zero-padded digits of nanoTime in microseconds modulo 10^8,
        // so each call almost surely makes a new user.
        signInAs(String.format("139%08d", System.nanoTime() / 1000 % 100000000L));
        for (String e : events) signUp(e);
    }

    private void signInAs(String mobile) throws IOException {
        // Logs in as the app does: request a code, read it back from the server, log in with it,
        // then store the data object where the app reads the user.
        api("/user/sendcode", "mobile=" + mobile);
        JsonObject user = JsonParser.parseString(api("/user/login", "mobile=" + mobile + "&code=" + server.lastCode(mobile)))
                .getAsJsonObject().getAsJsonObject("data");
        token = user.get("access_token").getAsString();
        app().getSharedPreferences(ConsHB.PREFS_VAL, Context.MODE_PRIVATE).edit().putString(ConsHB.USERINFO, user.toString()).commit();
    }

    private void signUp(String query) throws IOException {
        // The query is a fragment such as act_id=2&tuan_id=1; the appended token makes the signup
        // this user's.
        api("/app/lpzapp/activity/apply_h5", query + "&access_token=" + token);
    }

    /** Launches the app on a device with a step counter and waits for the home data. */
    private MainActivity home() throws IOException {
        if (token == null) signIn();
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // Added before launch; steps later finds it through getDefaultSensor to send readings.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        MainActivity main = (MainActivity) launchPastSplash();
        assertTrue(Host.waitFor(() -> ((BaseQuickAdapter) list(main).getAdapter()).getData().size() > 0, 5000));
        return main;
    }

    private static Fragment shown(MainActivity main) {
        Host.idle(0);
        return main.getSupportFragmentManager().findFragmentById(R.id.navigation_container);
    }

    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.recyclerView);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static List<String> cells(MainActivity main) {
        ViewGroup container = main.findViewById(R.id.liner_step_container);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            values.add(((TextView) ((ViewGroup) container.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return values;
    }

    /** Pulls the list down and waits for the reload. */
    private static void refresh(MainActivity main) {
        pullToRefresh(main);
        Host.waitFor(() -> false, 300);
    }

    /** Taps the item at a data position, then scrolls back to the header. */
    private static void clickItem(MainActivity main, int position) {
        RecyclerView list = list(main);
        // The adapter position is the data index + 1, past the header at 0; after the tap the list
        // goes back to 0.
        for (int target : new int[]{position + 1, 0}) {
            list.scrollToPosition(target);
            // A fixed 480x800 layout makes the list bind the holder at the scrolled position, so
            // findViewHolderForAdapterPosition can return it.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            if (target > 0) list.findViewHolderForAdapterPosition(target).itemView.performClick();
        }
    }

    /** The user taps 开始同步 and WeChat answers with its step figure. */
    private static void sync(MainActivity main, String wxSteps) {
        // Granting first sends the tap straight to the mini-program launch that the reply then
        // answers.
        shadowOf(main.getApplication()).grantPermissions(PERMISSIONS);
        click(main, R.id.tv_start_wxmini);
        wxReply(wxSteps);
        assertTrue(StepCacheHelper.isWxStepSync(main, false));
    }

    /** WeChat's answer to the mini-program launch, as it delivers it to WXEntryActivity. */
    private static android.app.Activity wxReply(String extMsg) {
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = extMsg;
        Bundle extras = new Bundle();
        // toBundle packs the reply into extras in the SDK's own form, as a delivery from WeChat
        // carries it.
        resp.toBundle(extras);
        int sdk = 0x27000D00;
        return Host.start(new Intent(app(), WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", sdk)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(null, sdk, "com.tencent.mm")));
    }

    private static void steps(int total) {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // A step counter reports a running total since boot, so callers pass the cumulative
        // figure, not the steps added.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)).setValues(new float[]{total}).build());
        Host.idle(0);
    }

    private static void uploaded(String step) {
        assertTrue(Host.waitFor(() -> server.lastParams(STEP) != null && step.equals(server.lastParams(STEP).get("step")), 5000));
    }

    private static String now() {
        return android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", new java.util.Date()).toString();
    }

    private static File apk() {
        return new File(Environment.getExternalStorageDirectory().getPath() + "/stepFiles/AiStep.apk");
    }

    /** The app is signed with 30820001; the device reads the downloaded archive as signed by signer. */
    private static void sign(String signer) {
        // The app's own entry gets 30820001, and the download path is registered as an archive
        // signed by signer, for the app to compare the two.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
                new Signature[]{new Signature("30820001")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app().getPackageName();
        archive.signatures = new Signature[]{new Signature(signer)};
        shadowOf(app().getPackageManager()).setPackageArchiveInfo(apk().getPath(), archive);
    }

    /** The latest dialog showing that matches, or null. */
    private static Dialog showing(Predicate<Dialog> which) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing() && which.test(shown.get(i))) return shown.get(i);
        return null;
    }

    private static AlertDialog alert() {
        // ProgressDialog extends AlertDialog, so it is ruled out to keep download progress from
        // passing for the update prompt.
        return (AlertDialog) showing(d -> d instanceof AlertDialog && !(d instanceof ProgressDialog));
    }

    private static AlertDialog updateDialog(String version) {
        assertTrue(Host.waitFor(() -> alert() != null, 5000));
        assertEquals("新版本" + version, shadowOf(alert()).getTitle().toString());
        return alert();
    }

    /** Taps 下载 and waits until the download's progress dialog has closed: that dialog. */
    private static ProgressDialog download(AlertDialog update, String version) {
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        // Found by a title ending in the version; findFirst().get throws if the tap opened no such
        // dialog.
        ProgressDialog shown = (ProgressDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog
                && shadowOf((AlertDialog) d).getTitle().toString().endsWith(version)).findFirst().get();
        assertTrue(Host.waitFor(() -> !shown.isShowing(), 5000));
        return shown;
    }

    private static View dialogView(int id) {
        // Throws NullPointerException when no showing dialog holds the view.
        return showing(d -> d.findViewById(id) != null).findViewById(id);
    }

    private static void dialogClick(int id) {
        Dialog dialog = showing(d -> d.findViewById(id) != null);
        dialog.findViewById(id).performClick();
        assertFalse(dialog.isShowing());
    }

    /** The last activity the app asked for. */
    private static Intent lastStarted() {
        Intent last = null;
        // Drains the started-activity queue while keeping the last entry, which leaves the queue
        // empty for the next call.
        for (Intent i; (i = shadowOf((Application) app()).getNextStartedActivity()) != null; ) last = i;
        return last;
    }

    /** Opens the web page the app asked for last: its URL. */
    private static String pageUrl() {
        return ((WebActivity) Host.start(lastStarted())).getIntentValue(0);
    }
}
