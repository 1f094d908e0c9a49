/*
 * Tests the step feature: StepService, which turns step-counter readings and status broadcasts
 * into stored totals and a notification; the session screen, which starts, pauses and saves a
 * walk; the statistics tab; the plain step screen; and StepCacheHelper's stored values. Readings
 * are fed through the SensorManager shadow, status changes are sent as the service's broadcast,
 * and time is advanced with Host.idle. Views, notifications and StepCacheHelper's JSON are then
 * read back. Server state is arranged by posting forms straight to the stub server's API. The
 * service and counter fields are set by startService and addCounter and are shared by the helpers
 * within one test.
 */
package yzy.cc.main.stepcounter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.l1512.frame.enter.CacheValue;
import com.l1512.frame.enter.HuiActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.stream.Collectors;

import stubserver.Host;
import yzy.cc.AppTest;
import yzy.cc.base.ConsHB;
import yzy.cc.bean.StepEntity;
import yzy.cc.main.MainActivity;
import yzy.cc.main.R;
import yzy.cc.main.service.StepService;
import yzy.cc.util.StepCacheHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service and the session screen read the device clock: instrumented, it follows the looper's. */
@Config(instrumentedPackages = {"yzy.cc.main.service", "yzy.cc.main.stepcounter"})
public class StepTest extends AppTest {
    // Set by startService. status, detectorStep and notice all act on this instance.
    private StepService service;
    // Set by addCounter. walk sends its readings from this sensor, so addCounter must run before
    // the first walk.
    private Sensor counter;

    @Test
    public void statisticsTabShowsTotalsRecordsAndActivities() throws Exception {
        // The user is signed in and joined to activity 1 on the server before launch. The
        // permission and the counter are also in place before launch, so the app starts signed in
        // with a sensor to register.
        String token = signIn("13900000601");
        post("/app/lpzapp/activity/apply_h5", "act_id", "1", "access_token", token);
        shadowOf((Application) app()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        addCounter();
        StepCacheHelper.isWxStepSync(app(), true); // WeChat steps were synced earlier today
        MainActivity main = (MainActivity) launchPastSplash();
        walk(43); // under the upload threshold: the server still has no steps
        // Selecting the counter tab and idling once starts its load. A single activity row is then
        // awaited; the tab shows the 43 local steps while the server total is still 0.00 km.
        main.navigationView.setSelectedItemId(R.id.navigation_counter);
        Host.idle(0);
        ViewGroup acts = main.findViewById(R.id.linear_active);
        assertTrue(Host.waitFor(() -> acts.getChildCount() == 1, 5000));
        assertEquals("43", text(main, R.id.tv_current_stepcount));
        assertEquals("总记录累计 约为0.00公里", text(main, R.id.tv_stepkm));
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        // The expected row text spans from five days before today to 25 days after. It is matched
        // against the end of the row's concatenated texts.
        assertActivity(acts.getChildAt(0), R.drawable.icon_active_signe, R.color.color999, "春季万步挑战赛活动时间"
                + LocalDate.now().minusDays(5).format(f) + " 00:00 - " + LocalDate.now().plusDays(25).format(f) + " 23:59参与人数3人参与团队-暂无排名");

        // The user walks and joins the team race; a pull reloads the tab.
        post("/onfootStepDay/processStep", "access_token", token, "phone_time", LocalDate.now().toString(), "step", "8000");
        post("/app/lpzapp/activity/apply_h5", "act_id", "2", "tuan_id", "1", "access_token", token);
        SwipeRefreshLayout refresh = main.findViewById(R.id.refreshLayout);
        // SwipeRefreshLayout keeps its listener in the private mListener field. The listener is
        // read by reflection and invoked directly, as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertTrue(Host.waitFor(() -> acts.getChildCount() == 2, 5000));
        // After the reload there are two rows and the spinner is off. The server's 8000 steps
        // appear as 5.60 km, together with the totals and today's line.
        assertFalse(refresh.isRefreshing());
        assertEquals("总记录累计 约为5.60公里", text(main, R.id.tv_stepkm));
        assertEquals("8000累计步数8000最高步数8000日均步数", texts(main.findViewById(R.id.step_container)));
        assertEquals("今天8000步约5.60公里", texts(main.findViewById(R.id.linear_step)));
        assertActivity(acts.getChildAt(1), R.drawable.icon_active_team, R.color.primary_yellow, "参与团队2个第3名");

        // Clicking the team row opens the leaderboard for act_id 2. The records link opens the
        // step records page; both URLs must be on the stub server's origin.
        acts.getChildAt(1).performClick();
        assertTrue(webUrl().startsWith(server.origin() + "/service/app/lpzapp/activity/leaderboard?act_id=2&"));
        click(main, R.id.linear_steprecord_more);
        assertTrue(webUrl().startsWith(server.origin() + "/service/app/lpzapp/step/records?"));
    }

    @Test
    public void outdoorSessionCountsPausesSurvivesRelaunchAndSaves() throws Exception {
        String token = signIn("13900000602");
        Activity a = openSession();
        // The historic distance showing 0.00 means the session screen has loaded. The close icon
        // is visible before the start and hidden after it.
        assertTrue(Host.waitFor(() -> "0.00".equals(text(a, R.id.tv_his_km)), 5000));
        assertTrue(a.findViewById(R.id.iv_close).isShown());
        start(a);
        assertFalse(a.findViewById(R.id.iv_close).isShown());
        // The first reading, 1000, sets the baseline, so 1150 counts as 150 steps. After 3 s the
        // screen shows 150 steps, 0.1 km and 00:03, and the notification text carries the same
        // count.
        walk(1000);
        walk(1150);
        Host.idle(3000);
        assertEquals("150 0.1 00:03", screen(a));
        assertEquals("步数150", notice().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // While paused, the reading 1180 adds no steps and the 5 s of pause add no time. After
        // resuming, 1180 to 1200 adds 20, so 150 + 20 = 170. The duration grows by 2 s to 00:05.
        click(a, R.id.btn_pause);
        walk(1180);
        Host.idle(5000);
        // Back during a paused session does not finish the screen. A fresh launch past the splash
        // returns to it, showing the keep button and not the close icon.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        // Opened again from the launcher, the app returns to the paused session.
        Activity again = launchPastSplash();
        assertEquals("150 0.1 00:03", screen(again));
        assertTrue(again.findViewById(R.id.btn_keep).isShown() && !again.findViewById(R.id.iv_close).isShown());
        click(again, R.id.btn_keep);
        walk(1200);
        Host.idle(2000);
        assertEquals("170 0.12 00:05", screen(again));

        click(again, R.id.btn_pause);
        // Stopping after a pause asks for confirmation with the session's duration and step count.
        // Confirming saves the session, shows a toast and returns to the main screen. The server
        // total becomes 170 and the stored status resets to 0.
        click(again, R.id.btn_stop);
        assertEquals("您的运动总时长00:05运动步数170步，确定要提交吗？", confirm());
        assertTrue(Host.waitFor(again::isFinishing, 5000));
        assertEquals("保存成功", toast());
        assertEquals(MainActivity.class, Host.next().getClass());
        assertEquals("170", data("/onfootStep/getTotalStep", "access_token", token).get("total_step").getAsString());
        assertEquals(0, StepCacheHelper.getStepStatus(app()));
    }

    @Test
    public void endingUnderTheBaseStepWarnsAndDiscards() throws Exception {
        String token = signIn("13900000603");
        Activity a = openSession();
        start(a);
        // 500 to 550 counts 50 steps, fewer than the 100 the dialog names. Confirming ends the
        // session without saving, so the server total stays 0 and the stored step data is cleared.
        walk(500);
        walk(550);
        Host.idle(1000);
        click(a, R.id.btn_pause);
        click(a, R.id.btn_stop);
        assertEquals("您的运动步数小于100步，结束后不会保存，确定要结束吗？", confirm());
        assertTrue(a.isFinishing());
        assertEquals("0", data("/onfootStep/getTotalStep", "access_token", token).get("total_step").getAsString());
        assertNull(StepCacheHelper.getStepData(app()));
    }

    @Test
    public void serviceCountsOnlyWhileRunningAndKeepsTotals() {
        startService();
        // Status 0 clears the stored totals. Readings while stopped move the baseline without
        // counting, so only 520 to 560 counts, giving 40. Detector steps add 1 each under status 1
        // and nothing under statuses 0 or 2, giving 40 + 1 + 1 = 42.
        StepCacheHelper.setStepData(app(), "{\"stepCount\":7,\"duration\":9000}");
        status(0);
        assertNull(StepCacheHelper.getStepData(app()));
        walk(500);
        walk(520);
        detectorStep();
        status(1);
        walk(560);
        detectorStep();
        status(2);
        detectorStep();
        status(1);
        detectorStep();
        assertEquals(42, stored().stepCount);
        assertEquals(1, StepCacheHelper.getStepStatus(app()));
    }

    @Test
    public void destroyedServiceStopsCountingAndNotifying() {
        startService();
        // After onDestroy, a later reading and a second of idling store nothing and post no
        // notification. The earlier single reading of 10 only set the baseline, so the stored
        // count stays 0.
        status(1);
        walk(10);
        service.onDestroy();
        walk(30);
        Host.idle(1000);
        assertEquals(0, stored().stepCount);
        assertNull(notice());
    }

    @Test
    public void recreatedServiceGoesOnInThePersistedStatus() {
        // A status of 1 persisted before the service is created makes it count at once. 100 then
        // 130 gives 30, which the notification shows after one second.
        StepCacheHelper.setStepStatus(app(), 1);
        startService();
        walk(100);
        walk(130);
        Host.idle(1000);
        assertEquals("步数30", notice().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void totalsAreClearedInTheDaysLastMinute() {
        startService();
        StepCacheHelper.setStepData(app(), "{\"stepCount\":7}");
        // The service reads the real clock: a zone where it is now 23:59:30.
        TimeZone zone = TimeZone.getDefault();
        // 86370000 ms is 23:59:30 after midnight. off is the shift from the current UTC time of
        // day to that time, folded into the range from −12 h to +12 h. Example: at 10:00:00 UTC,
        // off = 50370000, which is over 43200000, so the zone is 50370000 − 86400000 = −36030000
        // ms, i.e. UTC−10:00:30, where it is 23:59:30.
        int off = Math.floorMod(86370000 - (int) (new Date().getTime() % 86400000), 86400000);
        TimeZone.setDefault(new SimpleTimeZone(off > 43200000 ? off - 86400000 : off, "T"));
        // The time tick is delivered while that zone is the default. The default zone is restored
        // before the assertion so later code sees the real one.
        app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Host.idle(0);
        TimeZone.setDefault(zone);
        assertNull(StepCacheHelper.getStepData(app()));
    }

    @Test
    public void pausesAreLeftOutOfTheDurationAndRepeatedPausesKeepTheFirst() {
        startService();
        // With a start at t=0: run 2 s, pause at 2 s, and a repeated pause at 5 s keeps the first
        // pause time. Resuming at 7 s adds 5 s of pause. A second pause from 8 s to 12 s adds 4 s,
        // making 9000 ms, and resuming resets the pause time to 0.
        long[] shown = {0};
        service.setTimeCallback(d -> shown[0] = d);
        StepCacheHelper.setLocalTime(app(), ShadowSystem.currentTimeMillis());
        status(1);
        Host.idle(2000);
        status(2);
        Host.idle(3000);
        status(2);
        Host.idle(2000);
        status(1);
        Host.idle(1000);
        status(2);
        Host.idle(4000);
        status(1);
        assertEquals(9000, StepCacheHelper.getStepPauseDuration(app()));
        assertEquals(0, StepCacheHelper.getStepPauseTime(app()));
        // One second later the elapsed time is 13 s − 9 s = 4000 ms. That value is both passed to
        // the time callback and stored.
        Host.idle(1000);
        assertEquals(4000, shown[0]);
        assertEquals(4000, stored().duration);
    }

    @Test
    public void durationIsShownAsHoursMinutesSeconds() {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        startService();
        // 3725000 ms is 1 h 2 min 5 s, shown as 01:02:05. 59000 ms has no hours and shows as
        // 00:59, and 999 ms shows as 00. Status 2 is stored before each launch so that the screen
        // shows the stored duration.
        for (String[] c : new String[][]{{"3725000", "01:02:05"}, {"59000", "00:59"}, {"999", "00"}}) {
            StepCacheHelper.setStepData(app(), "{\"stepCount\":1,\"duration\":" + c[0] + "}");
            StepCacheHelper.setStepStatus(app(), 2);
            assertEquals(c[1], text(Host.start(new Intent(app(), StepCounterActivity.class)), R.id.tv_duration));
        }
    }

    @Test
    public void stepCacheKilometresAndDailyFlags() {
        Context c = app();
        // calKilometre gives exactly 0.84 for 1234 steps and 0 for none. isWxStepDialog returns
        // false on its first call and true afterwards. wxStepCount with −1 reads back the stored
        // count, while a non-negative value stores it and returns it.
        assertEquals(0.84, StepCacheHelper.calKilometre(1234), 0);
        assertEquals(0, StepCacheHelper.calKilometre(0), 0);
        assertFalse(StepCacheHelper.isWxStepDialog(c));
        assertTrue(StepCacheHelper.isWxStepDialog(c));
        assertEquals(0, StepCacheHelper.wxStepCount(c, -1));
        assertEquals(300, StepCacheHelper.wxStepCount(c, 300));
        assertEquals(300, StepCacheHelper.wxStepCount(c, -1));
        // A sync recorded on another day does not count for today.
        c.getSharedPreferences("step_pres", Context.MODE_PRIVATE).edit()
                .putString("wx_step_date", LocalDate.now().minusDays(1).toString()).commit();
        assertFalse(StepCacheHelper.isWxStepSync(c, false));
        assertTrue(StepCacheHelper.isWxStepSync(c, true));
        assertTrue(StepCacheHelper.isWxStepSync(c, false));
        // clearStepData also resets both daily flags: the sync mark and the dialog mark.
        StepCacheHelper.clearStepData(c);
        assertFalse(StepCacheHelper.isWxStepSync(c, false));
        assertFalse(StepCacheHelper.isWxStepDialog(c));
    }

    @Test
    public void stepScreenShowsTheSensorCountAndLaunchesTheMiniProgram() throws Exception {
        signIn("13900000604");
        Activity main = launchPastSplash();
        addCounter();
        Activity a = Host.start(new Intent(main, StepActivity.class));
        // The fractional sensor value 4321.7 shows as 4321.
        walk(4321.7f);
        assertEquals("4321", text(a, R.id.tv_current_step));

        // WeChat stand-in: a package with WeChat's signature, and its provider's answer.
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[]{new Signature((String) sig.get(null))};
        shadowOf(app().getPackageManager()).installPackage(wx);
        String[][] sent = {null};
        // The fake cursor records the selection arguments the SDK passes when it launches the mini
        // program. close does nothing, so querying the cursor has no side effect.
        shadowOf(app().getContentResolver()).setCursor(Uri.parse("content://com.tencent.mm.sdk.comm.provider/launchWXMiniprogram"),
                new BaseCursor() {
                    @Override
                    public void setQuery(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                        sent[0] = args;
                    }

                    @Override
                    public void close() {
                    }
                });
        click(a, R.id.btn_wx_step);
        // The recorded arguments are compared in order as one string.
        assertEquals("[YOUR_WX_APP_ID, YOUR_MINIPROGRAM_ID, /pages/home/tubu-step/tubu-step, 2, ]", Arrays.toString(sent[0]));
    }

    @Test
    public void stepScreenShowsTheStepTheMiniProgramReturned() {
        // A step value stored in CacheValue under wx_miniprogram_step is the one the screen shows
        // when opened.
        CacheValue.put("wx_miniprogram_step", "5200");
        assertEquals("5200", text(Host.start(new Intent(app(), StepActivity.class)), R.id.tv_current_step));
    }

    @Test
    public void closedStepScreenReleasesTheSensor() {
        addCounter();
        // Finishing the screen and idling once must leave no listener registered on the sensor
        // manager.
        Host.start(new Intent(app(), StepActivity.class)).finish();
        Host.idle(0);
        assertTrue(shadowOf(app().getSystemService(SensorManager.class)).getListeners().isEmpty());
    }

    @Test
    public void bootReceiverLogsBootAndUserPresent() {
        // BootCompletedReceiver logs two messages under its tag for each broadcast. Joined in
        // order, they must match the expected text.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Host.idle(0);
        assertEquals("ACTION_BOOT_COMPLETED...BootCompletedReceiver...ACTION_USER_PRESENT...BootCompletedReceiver...",
                ShadowLog.getLogsForTag("BootCompletedReceiver").stream().map(l -> l.msg).collect(Collectors.joining()));
    }

    // ---------- helpers ----------

    private static void assertActivity(View row, int icon, int color, String texts) {
        // The drawables are compared by colour because the loaded drawable and the shown one are
        // separate GradientDrawable instances. The row text is matched by its ending.
        ImageView logo = row.findViewById(R.id.iv_step_logo);
        assertEquals(((GradientDrawable) app().getDrawable(icon)).getColor(), ((GradientDrawable) logo.getDrawable()).getColor());
        assertEquals(app().getColor(color), ((TextView) row.findViewById(R.id.tv_step_order)).getCurrentTextColor());
        assertTrue(texts((ViewGroup) row), texts((ViewGroup) row).endsWith(texts));
    }

    private static String webUrl() {
        // The web screen receives its URL as its first intent value.
        return ((HuiActivity) Host.next()).getIntentValue(0);
    }

    /** The user is signed in through the server's API and stored as the app stores it. */
    private static String signIn(String mobile) throws Exception {
        // Requests a code, logs in with it, and stores the returned data object under USERINFO the
        // way the app stores its user. It returns the token for later direct posts.
        post("/user/sendcode", "mobile", mobile);
        JsonObject user = data("/user/login", "mobile", mobile, "code", server.lastCode(mobile));
        app().getSharedPreferences(ConsHB.PREFS_VAL, Context.MODE_PRIVATE).edit().putString(ConsHB.USERINFO, user.toString()).commit();
        return user.get("access_token").getAsString();
    }

    private static String post(String path, String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        // kv holds alternating names and values, so its length must be even. Values are
        // URL-encoded, and every pair, the last included, ends with &.
        for (int i = 0; i < kv.length; i += 2) form.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8")).append('&');
        // The form is POSTed to the stub server with /service prefixed to the path. The response
        // body is returned as UTF-8 text.
        HttpURLConnection http = (HttpURLConnection) new URL(server.origin() + "/service" + path).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        http.getOutputStream().write(form.toString().getBytes("UTF-8"));
        return new String(http.getInputStream().readAllBytes(), "UTF-8");
    }

    private static JsonObject data(String path, String... kv) throws Exception {
        // Returns the response's data object.
        return JsonParser.parseString(post(path, kv)).getAsJsonObject().getAsJsonObject("data");
    }

    /** A tap on home's walk button opens the session screen, bound to the running StepService. */
    private Activity openSession() {
        Activity main = launchPastSplash();
        shadowOf((Application) app()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        startService();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The home list must have items before the walk button is expected to be shown and
        // clicked.
        assertTrue(Host.waitFor(() -> ((BaseQuickAdapter) list.getAdapter()).getData().size() > 0, 5000));
        assertTrue(main.findViewById(R.id.tv_step_start).isShown());
        click(main, R.id.tv_step_start);
        return Host.next();
    }

    private static void start(Activity a) {
        click(a, R.id.btn_start);
        // The pause button appearing shows that the session is running.
        assertTrue(Host.waitFor(() -> a.findViewById(R.id.btn_pause).isShown(), 5000));
    }

    private void addCounter() {
        counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(app().getSystemService(SensorManager.class)).addSensor(counter);
    }

    /** The running service, bound by the screen. */
    private void startService() {
        // Adds the counter first, so a reading can reach the service once it registers. The
        // service is only created; its binder is registered so that a screen binding to
        // StepService receives this instance.
        addCounter();
        service = Robolectric.buildService(StepService.class).create().get();
        shadowOf((Application) app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), StepService.class), service.onBind(null));
    }

    /** Without a screen, the service's status receiver is registered here as the screen does. */
    private void status(int status) {
        // The receiver is registered once per test. Idling zero ms then delivers the broadcast
        // before returning.
        if (!shadowOf((Application) app()).hasReceiverForIntent(new Intent("step.MY_BROADCAST")))
            app().registerReceiver(service.stepReceiver, new IntentFilter("step.MY_BROADCAST"));
        app().sendBroadcast(new Intent("step.MY_BROADCAST").putExtra("stepStatus", status));
        Host.idle(0);
    }

    private void walk(float total) {
        // The step-counter sensor reports a running total, so each call passes the cumulative
        // value rather than a delta.
        shadowOf(app().getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[]{total}).setTimestamp(1).build());
        Host.idle(0);
    }

    /** A device with only a step detector reports each step as 1.0. */
    private void detectorStep() {
        // The event goes straight to the service's onSensorChanged, without any sensor
        // registration.
        service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR))
                .setValues(new float[]{1f}).setTimestamp(1).build());
    }

    private Notification notice() {
        // Returns the notification the service posted with id 110, or null when none was posted.
        return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(110);
    }

    private static StepEntity stored() {
        // Parses the JSON StepCacheHelper stores into a StepEntity.
        return new Gson().fromJson(StepCacheHelper.getStepData(app()), StepEntity.class);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String texts(ViewGroup group) {
        // Joins the texts of every TextView under the group depth-first. Other views add nothing.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            sb.append(v instanceof ViewGroup ? texts((ViewGroup) v) : v instanceof TextView ? ((TextView) v).getText() : "");
        }
        return sb.toString();
    }

    private static String screen(Activity a) {
        // Steps, distance and duration, separated by single spaces.
        return text(a, R.id.tv_step_count) + " " + text(a, R.id.tv_km) + " " + text(a, R.id.tv_duration);
    }

    /** Confirms the latest dialog; returns its message. */
    private static String confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before the positive button is clicked. Idling afterwards lets
        // whatever the confirmation triggers run.
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        return message;
    }
}
