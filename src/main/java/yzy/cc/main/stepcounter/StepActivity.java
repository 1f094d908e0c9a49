/*
 * Shows a live step count read from the device step-counter sensor and offers a button that opens
 * a WeChat mini program page. The sensor receiver is created and registered in onCreate and
 * unregistered in onDestroy. On each resume, a step value stored in CacheValue under
 * "wx_miniprogram_step" replaces the sensor count whenever one is present.
 */
package yzy.cc.main.stepcounter;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.l1512.frame.enter.CacheValue;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import yzy.cc.base.SectActivity;
import yzy.cc.main.R;
import yzy.cc.main.receiver.SensorEventReceiver;

public class StepActivity extends SectActivity {
    private static final String BUG = "StepActivity";
    private TextView tv_current_step;
    private Button btn_wx_step;

    private SensorEventReceiver sensorEventReceiver;
    /**
     * Latest step value shown, written both by the sensor callback and by the cached value in
     * onResume, whichever ran last.
     */
    private int currentStep = 0;

    @Override
    public int getLayoutResID() {
        return R.layout.act_step_tubu;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tv_current_step = findViewById(R.id.tv_current_step);
        btn_wx_step = findViewById(R.id.btn_wx_step);
        btn_wx_step.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The API object is created anew on each click and is used only to send this one
                // launch request.
                IWXAPI api = WXAPIFactory.createWXAPI(StepActivity.this, "YOUR_WX_APP_ID");
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = "YOUR_MINIPROGRAM_ID"; // 填小程序原始id
                req.path ="/pages/home/tubu-step/tubu-step"; // 拉起小程序页面的路径，不填默认拉起小程序首页
                req.miniprogramType = 2;// 可选打开 开发版，体验版和正式版
                api.sendReq(req);
            }
        });

        // The receiver is registered before the callback is set, so events arriving in between
        // have no callback to reach.
        sensorEventReceiver = new SensorEventReceiver(this);
        sensorEventReceiver.registerStep();
        sensorEventReceiver.setSensorEventCallback(new SensorEventReceiver.SensorEventCallback() {
            @Override
            public void onSensorCallback(SensorEvent event) {
                // Logged before the sensor type is checked, so events from other sensor types are
                // logged too.
                Log.d(BUG, "onSensorChanged count: " + event.values[0]);
                if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                    // TYPE_STEP_COUNTER reports steps counted since the last reboot as a float,
                    // cast here to int.
                    currentStep = (int) event.values[0];
                    tv_current_step.setText(String.valueOf(currentStep));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cast assumes a String was stored under this key; TextUtils.isEmpty covers both null
        // and "".
        String wxMaxStep = (String) CacheValue.consume("wx_miniprogram_step");
        if (!TextUtils.isEmpty(wxMaxStep)) {
            // A non-numeric cached string would throw NumberFormatException here.
            currentStep = Integer.parseInt(wxMaxStep);
            tv_current_step.setText(String.valueOf(currentStep));
        }
        setWxStepBtnVisibility();
    }

    private void setWxStepBtnVisibility() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sensorEventReceiver.unRegister();
    }
}
