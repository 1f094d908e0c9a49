/*
 * Foreground service that keeps today's step count and active time, stores both as JSON through
 * StepCacheHelper and shows the count in a persistent notification. Bound clients reach the
 * service through LcBinder and set a step callback and a timer callback. stepStatus is read from
 * the cache on create and changed through stepReceiver, and it gates everything. Steps are added,
 * the one-second timer runs and data is saved only while it is 1. A status of 2 records a pause
 * start, and 0 clears today's data. Sensor events and timer ticks both update the totals and save
 * them through saveStepData.
 */
package yzy.cc.main.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;

import yzy.cc.bean.StepEntity;
import yzy.cc.main.R;
import yzy.cc.main.callback.StepCounterCallBack;
import yzy.cc.main.callback.StepTimerCallBack;
import yzy.cc.main.stepcounter.StepCounterActivity;
import yzy.cc.util.DatePatter;
import yzy.cc.util.StepCacheHelper;

public class StepService extends Service implements SensorEventListener {
    private static final String BUG = "StepService";
    private static String current_date;
    private SensorManager sensorManager;
    private Gson gson = new Gson();
    private StepCounterCallBack stepCallBack;
    private StepTimerCallBack stepTimerCallBack;
    private boolean hasRecord; //是否已记录传感器初始步数
    /**
     * Counter value from the first event after the service started; every later reading is
     * measured from it.
     */
    private int hasStepCount; //当前传感器已记录的步数
    /**
     * Steps since the baseline as of the previous counter event; the difference to the new value
     * is what gets added.
     */
    private int previousStepCount; //上一个步数
    /**
     * Active time in milliseconds. It grows by 1 000 per timer tick and is rebuilt from cached
     * times on resume.
     */
    private long current_duration;
    private int current_step; //当前步数
    /**
     * 0 means not started with data cleared, 1 means counting and 2 means paused, per the branches
     * in stepReceiver. Steps, time and saves go through only at 1.
     */
    private int stepStatus = 0;
    private LcBinder lcBinder = new LcBinder();
    private NotificationManager mNotifiMgr;
    private NotificationCompat.Builder notifiBuilder = null;
    private int pause_step_count;

    public class LcBinder extends Binder {
        //返回Service对象，方便外部调用Service中的方法
        public StepService getService() {
            return StepService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(BUG, "onBind..... ");
        return lcBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Holds one callback at a time; a later call replaces the earlier one, and unbinding does not
     * clear it.
     */
    public void registerCallback(StepCounterCallBack stepCallBack) {
        this.stepCallBack = stepCallBack;
    }

    public void setTimeCallback(StepTimerCallBack stepTimerCallBack) {
        this.stepTimerCallBack = stepTimerCallBack;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Order matters here. Today's cached totals load before the notification shows
        // current_step, and stepStatus is read before postRunTimer decides whether to start
        // ticking.
        initTodayData();
        stepStatus = StepCacheHelper.getStepStatus(this);
        initBroadcastReceiver();
        registerStep();
        String CHANNEL_ONE_ID = "yzy.cc.main.service.step";
        String CHANNEL_ONE_NAME = "step";
        mNotifiMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; on older versions NotificationCompat ignores the
        // channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            // A null sound keeps the high-importance channel silent.
            notificationChannel.setSound(null, null);
            mNotifiMgr.createNotificationChannel(notificationChannel);
        }
        Intent notificationIntent = new Intent(this, StepCounterActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notifiBuilder = new NotificationCompat.Builder(this, CHANNEL_ONE_ID);
        Notification notification = notifiBuilder
                .setContentTitle(getString(R.string.app_name))
                .setContentText("步数" + current_step)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentIntent(pendingIntent).build();
        // The timer reuses id 110, so each tick replaces this notification instead of adding a new
        // one.
        startForeground(110, notification);
        postRunTimer();
    }

    /**
     * Created while the service is being created, so it posts timerRun to the main thread's
     * looper.
     */
    final Handler mHandler = new Handler();
    Runnable timerRun = new Runnable() {
        @Override
        public void run() {
            // Time advances on every tick. This runnable saves only when a timer callback is set,
            // but sensor events also save, so the cached duration catches up on the next step.
            current_duration = current_duration + 1000;
            if (stepTimerCallBack != null) {
                stepTimerCallBack.stepTime(current_duration);
                saveStepData();
            }
            notifiBuilder.setContentText("步数" + current_step);
            Notification notification = notifiBuilder.build();
            mNotifiMgr.notify(110, notification);
            // Because re-posting goes through postRunTimer, the chain stops at the next tick once
            // stepStatus leaves 1.
            postRunTimer();
        }
    };

    private void postRunTimer() {
        // Removing first leaves at most one pending tick, so calling this on create and again on
        // resume cannot double the rate.
        mHandler.removeCallbacks(timerRun);
        if (stepStatus != 1) return;
        mHandler.postDelayed(timerRun, 1000);
        Log.d(BUG, "postRunTimer current_duration: " + current_duration);
    }

    /**
     * Milliseconds since the cached pause start, or 0 when the stored start is 0 or the clock has
     * gone back. For example, a pause at 10 000 with now at 25 000 gives 15 000.
     */
    private long getPauseDur() {
        long pauseTime = StepCacheHelper.getStepPauseTime(this);
        if (pauseTime == 0) {
            return 0;
        }
        long res = System.currentTimeMillis() - pauseTime;
        if (res > 0) {
            return res;
        }
        return 0;
    }

    /**
     * Rebuilds active time from the wall clock as now minus StepCacheHelper.getLocalTime minus the
     * total pause. For example, 0, 600 000 and 120 000 give 480 000 ms. Negative results clamp to
     * 0.
     */
    private void resumeCurrentDuration() {
        long resumeTime = StepCacheHelper.getLocalTime(this);
        long pauseDuration = StepCacheHelper.getStepPauseDuration(this);
        current_duration = System.currentTimeMillis() - resumeTime - pauseDuration;
        if (current_duration <= 0) current_duration = 0;
    }

    /**
     * 接受来着本地或系统广播
     */
    private BroadcastReceiver mInfoReceiver;

    private void initBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_DATE_CHANGED);//日期改变
        filter.addAction(Intent.ACTION_TIME_CHANGED);//设置了系统时间
        filter.addAction(Intent.ACTION_TIME_TICK);//时间改变
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        mInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions without a case, such as the close-dialogs one, pass through with no
                // effect.
                switch (intent.getAction()) {
                    case Intent.ACTION_DATE_CHANGED:
                    case Intent.ACTION_TIME_CHANGED:
                    // TIME_TICK arrives every minute, which is what gives isNewDay a chance to see
                    // 23:59.
                    case Intent.ACTION_TIME_TICK:
                        Log.d(BUG, "日期广播： " + intent.getAction());
                        isNewDay();
                        break;

                    case Intent.ACTION_SHUTDOWN:
                        Log.d(BUG, "关机广播...");
                        // Saves only while counting, because saveStepData checks stepStatus.
                        saveStepData();
                        break;

                    case Intent.ACTION_BOOT_COMPLETED:
                        Log.d(BUG, "开机广播...");
                        saveStepData();
                        break;
                }
            }

        };
        // Stays registered for the service's lifetime and is unregistered in onDestroy.
        registerReceiver(mInfoReceiver, filter);
    }

    /**
     * Copies the cached totals into memory; with no cache, a new StepEntity supplies its defaults.
     */
    private void initTodayData() {
        StepEntity entity = getStepEntity();
        current_step = entity.stepCount;
        current_duration = entity.duration;
    }

    private StepEntity saveStepData() {
        // Returns the saved entity, or null when not counting; onSensorChanged uses that null to
        // skip its callback.
        if (stepStatus == 1) {
            // Loading the cached entity first keeps any other fields it holds, so only the count
            // and the duration are overwritten.
            StepEntity entity = getStepEntity();
            entity.duration = current_duration;
            entity.stepCount = current_step;
            StepCacheHelper.setStepData(this, gson.toJson(entity));
            return entity;
        }
        return null;
    }

    private StepEntity getStepEntity() {
        String stepData = StepCacheHelper.getStepData(this);
        if (TextUtils.isEmpty(stepData)) {
            return new StepEntity();
        }
        return gson.fromJson(stepData, StepEntity.class);
    }

    private void isNewDay() {
        String time = "23:59";
        // Matches only during the 23:59 minute, so the reset happens only if a time broadcast
        // lands in that minute; each broadcast in that minute clears the data again.
        if (time.equals(new SimpleDateFormat("HH:mm").format(new Date()))) {
            StepCacheHelper.clearStepData(this);
            // Reloading after the clear sets the count and the duration back to the empty-entity
            // values.
            initTodayData();
        }
    }

    /**
     * Prefers the cumulative step counter and uses the per-step detector only when there is no
     * counter; with neither, no events arrive.
     */
    private void registerStep() {
        if (sensorManager != null) {
            sensorManager = null;
        }
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor detector = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        Sensor counters = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (counters != null) {
            sensorManager.registerListener(this, counters, SensorManager.SENSOR_DELAY_NORMAL);
        } else if (detector != null) {
            sensorManager.registerListener(this, detector, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // event.timestamp is in nanoseconds; dividing by 1 000 000 gives milliseconds for
        // formatting.
        Log.d(BUG, "onSensorChanged time: " + DatePatter.formatYMDHMS(event.timestamp / (1000 * 1000)));
        Log.d(BUG, "onSensorChanged count: " + event.values[0]);
        switch (event.sensor.getType()) {
            case Sensor.TYPE_STEP_COUNTER:
                // The counter reports a float total since device boot, so the first reading only
                // becomes the baseline and adds no steps.
                int count = (int) event.values[0]; //系统记录步数
                if (!hasRecord) {
                    hasRecord = true;
                    hasStepCount = count;
                } else { //计算步数
                    // For example, with a baseline of 5 000 and readings of 5 010 then 5 013,
                    // realCount is 10 then 13, adding 10 then 3. previousStepCount updates even
                    // while not counting, so steps taken during a pause are skipped rather than
                    // added later.
                    int realCount = count - hasStepCount;
                    if (stepStatus == 1) {
                        current_step += realCount - previousStepCount;
                    }
                    previousStepCount = realCount;
                }
                break;

            // The detector reports 1.0 for each step it detects.
            case Sensor.TYPE_STEP_DETECTOR:
                // Like the counter, steps are added only while counting.
                if (stepStatus == 1 && event.values[0] == 1.0)
                    current_step++;
                break;
        }
        // Runs after events of either sensor type; the callback fires only while counting, because
        // saveStepData returns null otherwise.
        StepEntity entity = saveStepData();
        if (stepCallBack != null && entity != null) {
            stepCallBack.stepCounter(entity);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After being killed, the service is recreated and onCreate reloads the totals and the
        // status from the cache.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(BUG, "onDestroy.....");
        // Passing true also removes the notification.
        stopForeground(true);
        sensorManager.unregisterListener(this);
        mHandler.removeCallbacks(timerRun);
        unregisterReceiver(mInfoReceiver);
    }

    /**
     * 接受来着本地的广播，用于切换计步状态
     */
    public BroadcastReceiver stepReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(BUG, "stepReceiver action: " + intent.getAction());
            // Only the step.MY_BROADCAST action is handled. The new status comes from the
            // stepStatus extra, which defaults to 0 when absent and so clears the data.
            switch (intent.getAction()) {

                case "step.MY_BROADCAST": //计步状态变更
                    stepStatus = intent.getIntExtra("stepStatus", 0);
                    Log.d(BUG, "stepReceiver stepStatus : " + stepStatus);
                    if (stepStatus == 0) { //没有激活界面（0）
                        // Clearing and reloading sets today's count and time back to the
                        // empty-entity values.
                        StepCacheHelper.clearStepData(context);
                        initTodayData();
                    } else if (stepStatus == 1) {
                        //累加暂停时长后恢复计时
                        long pauseDuration = StepCacheHelper.getStepPauseDuration(context);
                        // Adds the pause that just ended to the stored total, then zeroes the
                        // start so the next pause is measured afresh. For example, a total of 30
                        // 000 plus a 15 000 pause gives 45 000.
                        pauseDuration += getPauseDur();
                        StepCacheHelper.setStepPauseDuration(context, pauseDuration);
                        StepCacheHelper.setStepPauseTime(context, 0);
                        // Must come after the total is stored, because resumeCurrentDuration reads
                        // it back from the cache.
                        resumeCurrentDuration();
                        postRunTimer();
                    } else if (stepStatus == 2) { //暂停
                        long pauseTime = StepCacheHelper.getStepPauseTime(context);
                        if (pauseTime == 0) { //只记录一次pause时间
                            StepCacheHelper.setStepPauseTime(context, System.currentTimeMillis());
                        }
                    }
                    // Stored last, so onCreate restores the same status if the service is
                    // recreated.
                    StepCacheHelper.setStepStatus(context, stepStatus);
                    break;

            }
        }
    };

}
