/*
 * Runs a workout session screen with three states held in stepCode (idle, counting, paused),
 * restored from StepCacheHelper when the screen is created. It binds to StepService and also
 * starts it as a foreground service. Once connected, the service's step and time callbacks are
 * posted to a Handler that updates the views. The service's receiver is registered for
 * "step.MY_BROADCAST", and each state change broadcasts stepCode on that action. Starting a
 * session first asks the server for a base step and a start time. Stopping either uploads the
 * session or, below the minimum step count, discards it after confirmation; both paths then return
 * to MainActivity.
 */
package yzy.cc.main.stepcounter;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.l1512.frame.enter.lib.callback.DialogCallback;
import com.l1512.frame.enter.lib.callback.HttpCallback;
import com.l1512.frame.enter.lib.callback.RespEntity;

import java.util.Date;
import java.util.HashMap;

import yzy.cc.base.HttpRequest;
import yzy.cc.base.SectActivity;
import yzy.cc.bean.StepEntity;
import yzy.cc.main.MainActivity;
import yzy.cc.main.R;
import yzy.cc.main.callback.StepCounterCallBack;
import yzy.cc.main.callback.StepTimerCallBack;
import yzy.cc.main.service.StepService;
import yzy.cc.util.DatePatter;
import yzy.cc.util.StepCacheHelper;

public class StepCounterActivity extends SectActivity {
    private static final String BUG = "StepCounterActivity";
    private ImageView iv_close;
    private TextView tv_step_count;
    private TextView tv_duration;
    private TextView tv_km;

    private LinearLayout liner_step_def;
    private LinearLayout liner_step_history;
    private Button btn_start;
    private Button btn_pause;
    private Button btn_keep;
    private Button btn_stop;

    private TextView tv_his_km;
    private TextView tv_his_step;

    /**
     * Snapshot filled by getStepEntity; submitStep uses its own local copy instead.
     */
    private StepEntity stepEntity;
    // 0: idle, 1: counting, 2: paused
    private int stepCode = 0;

    /**
     * The service's own receiver object, registered here only after connection; it stays null
     * until then, which onDestroy checks.
     */
    private BroadcastReceiver stepReceiver;
    /**
     * Result of bindService; onDestroy unbinds only when this is true.
     */
    private boolean isBindSer;

    /**
     * Start goes through the server via startStepNowDate, while keep resumes directly through
     * startStep without refetching the base step.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(BUG, "onClickListener");
            switch (v.getId()) {
                case R.id.btn_start:
                    startStepNowDate();
                    break;
                case R.id.btn_pause:
                    pauseStep();
                    break;
                case R.id.btn_keep:
                    startStep();
                    break;
                case R.id.btn_stop:
                    submitStep();
                    break;
            }
        }
    };

    /**
     * An empty or null cache yields a fresh StepEntity, otherwise the JSON is parsed with Gson.
     * The field is assigned as well as returned, and onCreate relies on that side effect.
     */
    private StepEntity getStepEntity() {
        String json = StepCacheHelper.getStepData(this);
        if (TextUtils.isEmpty(json)) {
            stepEntity = new StepEntity();
        } else {
            stepEntity = new Gson().fromJson(json, StepEntity.class);

        }
        return stepEntity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarTranslucent();
        setRecognitionPermission();
        iv_close = findViewById(R.id.iv_close);
        tv_step_count = findViewById(R.id.tv_step_count);
        tv_duration = findViewById(R.id.tv_duration);
        tv_km = findViewById(R.id.tv_km);
        tv_his_km = findViewById(R.id.tv_his_km);
        tv_his_step = findViewById(R.id.tv_his_step);

        liner_step_def = findViewById(R.id.liner_step_def);
        liner_step_history = findViewById(R.id.liner_step_history);
        btn_start = findViewById(R.id.btn_start);
        btn_pause = findViewById(R.id.btn_pause);
        btn_keep = findViewById(R.id.btn_keep);
        btn_stop = findViewById(R.id.btn_stop);
        btn_start.setOnClickListener(onClickListener);
        btn_pause.setOnClickListener(onClickListener);
        btn_keep.setOnClickListener(onClickListener);
        btn_stop.setOnClickListener(onClickListener);

        Intent intent = new Intent(this, StepService.class);
        // The same intent is bound, so callbacks can be registered in serviceConnection, and
        // started as a foreground service.
        isBindSer = bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        ContextCompat.startForegroundService(this, intent);
        getStepEntity();
        // Cached values are shown until the service's first callbacks arrive through the handler.
        tv_step_count.setText(String.valueOf(stepEntity.stepCount));
        tv_km.setText(String.valueOf(StepCacheHelper.calKilometre(stepEntity.stepCount)));

        tv_duration.setText(formatStepDuration(stepEntity.duration));
        // The tag keeps the raw milliseconds so that submitStep can log them.
        tv_duration.setTag(stepEntity.duration);


        // Counting and paused states reapply their buttons and rebroadcast the state; idle instead
        // loads history totals.
        stepCode = StepCacheHelper.getStepStatus(this);
        if (stepCode == 0) {
            getTotalStep();
        } else if (stepCode == 1) {
            startStep();
        } else if (stepCode == 2) {
            pauseStep();
        }

        // pauseStep does not touch the close button or panels, so this block is what hides them
        // when the restored state is paused.
        if (stepCode == 0) {
            iv_close.setVisibility(View.VISIBLE);
            liner_step_history.setVisibility(View.VISIBLE);
            liner_step_def.setVisibility(View.GONE);
        } else {
            iv_close.setVisibility(View.GONE);
            liner_step_history.setVisibility(View.GONE);
            liner_step_def.setVisibility(View.VISIBLE);
        }

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void getTotalStep() {
        // Values are shown exactly as the server's map holds them; a missing key sets null text.
        httpPost(HttpRequest.getTotalStep(), new HttpCallback<HashMap<String, String>>() {
            @Override
            public void onResponse(RespEntity<HashMap<String, String>> result) {
                HashMap<String, String> hashMap = result.getResult();
                tv_his_step.setText(hashMap.get("total_step"));
                tv_his_km.setText(hashMap.get("kilometre"));
            }
        });
    }

    private void startStepNowDate() {
        // The server's base_step is stored as the minimum step count and nowDate as the session
        // start time. The snapshot and the local start clock are saved next, and counting begins
        // only after this response. A missing or non-numeric base_step makes Integer.parseInt
        // throw.
        httpPost(HttpRequest.getStepNowDate(), new HttpCallback<HashMap<String, String>>() {
            @Override
            public void onResponse(RespEntity<HashMap<String, String>> result) {
                HashMap<String, String> hashMap = result.getResult();
                StepCacheHelper.setMinStepCount(StepCounterActivity.this, Integer.parseInt(hashMap.get("base_step")));
                StepCacheHelper.setStepStartTime(StepCounterActivity.this, hashMap.get("nowDate"));
                // Re-reads the cached snapshot and writes it back as JSON.
                StepCacheHelper.setStepData(StepCounterActivity.this, new Gson().toJson(getStepEntity()));
                StepCacheHelper.setLocalTime(StepCounterActivity.this, System.currentTimeMillis());

                startStep();
            }
        });
    }

    /**
     * A minStep of zero or less skips the check. For example, with minStep 500 and 320 shown, the
     * warning dialog appears and confirming ends the session without uploading. Otherwise a submit
     * dialog shows the displayed duration and steps.
     */
    private void submitStep() {

        StepEntity stepEntity = getStepEntity();
        int minStep = StepCacheHelper.getMinStepCount(this);
        // Compares against the displayed count in tv_step_count, not the cached entity's count.
        if (minStep > 0 && Integer.parseInt(tv_step_count.getText().toString()) < minStep) {
            showAlertDialog("您的运动步数小于" + minStep + "步，结束后不会保存，确定要结束吗？", "确定", "取消", new DialogCallback() {
                @Override
                public void callback() {
                    stopStep();
                }
            }, new DialogCallback() {
                @Override
                public void callback() {

                }
            });
        } else {
            Log.d(BUG, "submitStep duration: " + stepEntity.duration);
            Log.d(BUG, "submitStep tv_duration: " + tv_duration.getTag());
            showAlertDialog(String.format("您的运动总时长%s运动步数%s步，确定要提交吗？", tv_duration.getText().toString(),
                    tv_step_count.getText().toString()), "确定", "取消", new DialogCallback() {
                @Override
                public void callback() {


                    // Duration is sent in whole seconds, so 125400 ms becomes "125". It is sent
                    // with the server start time, the local start time and the current time, both
                    // formatted by DatePatter.
                    HttpRequest.ParamsMap map = HttpRequest.processStepData(StepCacheHelper.getStepStartTime(StepCounterActivity.this),
                            String.valueOf(stepEntity.duration / 1000),
                            String.valueOf(stepEntity.stepCount),
                            DatePatter.formatYMDHMS(StepCacheHelper.getLocalTime(StepCounterActivity.this)),
                            DatePatter.formatYMDHMS(new Date()));
                    Log.d(BUG, "submitStep map: " + map.toString());
                    // The session ends only inside onResponse, after the upload returns.
                    httpPost(map, new HttpCallback() {
                        @Override
                        public void onResponse(RespEntity result) {
                            stopStep();
                            showText("保存成功");
                        }
                    });

                }
            }, new DialogCallback() {
                @Override
                public void callback() {

                }
            });
        }
    }

    /**
     * Sets the counting state, hides close and history, and shows only pause before broadcasting.
     */
    private void startStep() {
        stepCode = 1;
        iv_close.setVisibility(View.GONE);
        liner_step_def.setVisibility(View.VISIBLE);
        liner_step_history.setVisibility(View.GONE);
        btn_start.setVisibility(View.GONE);
        btn_pause.setVisibility(View.VISIBLE);
        btn_keep.setVisibility(View.GONE);
        btn_stop.setVisibility(View.GONE);
        sendStepBroadcast();
    }

    /**
     * Leaves the panels as they are and shows keep and stop instead of pause.
     */
    private void pauseStep() {
        stepCode = 2;
        btn_start.setVisibility(View.GONE);
        btn_pause.setVisibility(View.GONE);
        btn_keep.setVisibility(View.VISIBLE);
        btn_stop.setVisibility(View.VISIBLE);
        sendStepBroadcast();
    }

    /**
     * The idle state is broadcast before leaving, so the service receives it while this screen's
     * receiver is still registered.
     */
    private void stopStep() {
        stepCode = 0;
        btn_start.setVisibility(View.VISIBLE);
        btn_pause.setVisibility(View.GONE);
        btn_keep.setVisibility(View.GONE);
        btn_stop.setVisibility(View.GONE);
        sendStepBroadcast();
        startActivity(MainActivity.class);
        finish();
    }

    /**
     * The state travels as the int extra "stepStatus" on the custom action.
     */
    private void sendStepBroadcast() {
        Intent intent = new Intent("step.MY_BROADCAST");
        intent.putExtra("stepStatus", stepCode);
        sendBroadcast(intent);
    }

    /**
     * For example, 3725000 ms gives 3725 s, 62 min and 1 h, so "01:02:05". 125000 ms gives
     * "02:05". Anything under 1000 ms gives "00".
     */
    private String formatStepDuration(long duration) {
        long durationSec = duration / 1000;
        if (durationSec <= 0) {
            return "00";
        }
        long durationMin = durationSec / 60;
        // Hours wrap every 60, so 61 hours shows as 01.
        long durationHour = durationMin / 60 % 60;
        durationMin = durationMin % 60;
        durationSec = durationSec % 60;
        if (durationHour > 0) {
            return new StringBuilder().append(timeFormat(durationHour)).append(":")
                    .append(timeFormat(durationMin)).append(":")
                    .append(timeFormat(durationSec)).toString();
        } else {
            return new StringBuilder().append(timeFormat(durationMin)).append(":")
                    .append(timeFormat(durationSec)).toString();
        }
    }

    /**
     * Values of zero or less give "00", single digits are zero-padded, and larger numbers are
     * printed unchanged.
     */
    private String timeFormat(long num) {
        if (num <= 0) {
            return "00";
        }
        return num < 10 ? "0" + num : String.valueOf(num);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            Log.d(BUG, "onServiceConnected: " + service.getClass().getName());
            // The cast assumes the binder is StepService's LcBinder, which holds for this local
            // binding.
            StepService.LcBinder lcBinder = (StepService.LcBinder) service;
            lcBinder.getService().registerCallback(new StepCounterCallBack() {
                @Override
                public void stepCounter(StepEntity stepEntity) {
                    // Both callbacks hand values to the handler as messages, what 1 for a
                    // StepEntity and what 2 for a duration, instead of setting views here.
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = stepEntity;
                    handler.sendMessage(msg);
                    Log.d(BUG, "StepCounterCallBack stepCounter..." + stepEntity.stepCount);
                }
            });
            lcBinder.getService().setTimeCallback(new StepTimerCallBack() {
                @Override
                public void stepTime(long duration) {
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.obj = duration;
                    handler.sendMessage(msg);
                }
            });

            // The receiver comes from the service instance and is registered through this
            // activity's context.
            stepReceiver = lcBinder.getService().stepReceiver;
            IntentFilter myIntentFilter = new IntentFilter();
            myIntentFilter.addAction("step.MY_BROADCAST");
            registerReceiver(stepReceiver, myIntentFilter);

            // Broadcasts sent earlier from onCreate or onResume can come before the receiver is
            // registered, so the current state is sent again here.
            sendStepBroadcast();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Handlers with no Looper argument attach to the creating thread's Looper, here the main
     * thread, so view updates run there.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                StepEntity stepEntity = (StepEntity) msg.obj;
                tv_step_count.setText(String.valueOf(stepEntity.stepCount));

                tv_km.setText(String.valueOf(StepCacheHelper.calKilometre(stepEntity.stepCount)));
            } else if (msg.what == 2) {
                // The duration was boxed as a Long in msg.obj and is unboxed here; the tag keeps
                // the raw milliseconds.
                long duration = (long) msg.obj;
                tv_duration.setText(formatStepDuration(duration));
                tv_duration.setTag(duration);
            }
            // Returning false lets Handler's own handleMessage run after this callback.
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isBindSer) {
            unbindService(serviceConnection);
        }
        if (stepReceiver != null) {
            unregisterReceiver(stepReceiver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The current state is sent on every resume.
        sendStepBroadcast();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void setRecognitionPermission() {
        // ACTIVITY_RECOGNITION is a runtime permission only from Android Q. The dialog sends the
        // user to this app's system settings page instead of requesting it in-app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                showAlertDialog("检测到系统没有计步权限，需要去设置页面开启，否则可能无法计步噢！", "去设置", "取消", new DialogCallback() {
                    @Override
                    public void callback() {
                        Intent localIntent = new Intent();
                        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        localIntent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(localIntent);
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored unless idle, so an active or paused session can end only through stop.
        if (stepCode == 0) {
            super.onBackPressed();
        }
    }

    @Override
    public int getLayoutResID() {
        return R.layout.act_stepcounter;
    }
}
