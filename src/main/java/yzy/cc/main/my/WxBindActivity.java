/*
 * Binds the openid passed in the launching intent to a phone number. Tapping the get-code label
 * asks the server to send a code to the typed number, then locks the label for a 60-second
 * countdown. The bind button sends the number, the code and the openid as one login request. On a
 * response the returned user is stored, the main screen opens and this screen closes. The
 * countdown flag and the timer are shared by the label's handler, the timer callbacks and
 * onDestroy.
 */
package yzy.cc.main.my;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.l1512.frame.enter.lib.callback.HttpCallback;
import com.l1512.frame.enter.lib.callback.RespEntity;

import yzy.cc.base.HttpRequest;
import yzy.cc.base.SectActivity;
import yzy.cc.bean.User;
import yzy.cc.main.MainActivity;
import yzy.cc.main.R;

/**
 * 微信绑定界面
 */
public class WxBindActivity extends SectActivity {
    private EditText et_mobile, et_code;
    private TextView tv_getCode;
    private TextView btn_wx_bind;
    private String wx_openid;
    /**
     * True from the moment a code request is sent until the countdown finishes; while true,
     * further taps on the get-code label do nothing.
     */
    private boolean isCountDown = false;
    /**
     * Kept so onDestroy can cancel it; it stays null until the first code request.
     */
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        et_mobile = findViewById(R.id.et_mobile);
        et_code = findViewById(R.id.et_code);
        tv_getCode = findViewById(R.id.tv_getcode);
        btn_wx_bind = findViewById(R.id.btn_wx_bind);
        tv_getCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked, so any non-empty text is sent as the number.
                if (TextUtils.isEmpty(et_mobile.getText().toString())) {
                    showText("请填写手机号");
                    return;
                }
                countDown();
            }
        });
        btn_wx_bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = et_mobile.getText().toString();
                String code = et_code.getText().toString();
                if (TextUtils.isEmpty(mobile)) {
                    showText("请填写手机号");
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    showText("请填写验证码");
                    return;
                }
                loginService(mobile, code);
            }
        });
        // The value is read only when the bind request is built, so it is in place before any
        // click can use it.
        wx_openid = (String) getIntentValue();
    }

    private void loginService(String mobile, String code) {
        // Starts from the ordinary login parameters for number and code and adds the openid under
        // app_opentid, so the server gets the openid together with the login fields.
        HttpRequest.ParamsMap params = HttpRequest.login(mobile, code);
        params.put("app_opentid", wx_openid);
        httpPost(params, new HttpCallback<User>() {
            @Override
            public void onResponse(RespEntity<User> respEntity) {
                // onResponse is the only handler overridden here; the result is stored as the
                // current user before the main screen starts.
                setUser(respEntity.getResult());
                startActivity(MainActivity.class);
                WxBindActivity.this.finish();
            }
        });
    }

    /**
     * 倒计时
     */
    private void countDown() {
        // Prevents a second request while a countdown runs; only onFinish clears the flag.
        if (isCountDown) return;
        // The send-code response is ignored, and the countdown starts right after posting without
        // waiting for the server.
        httpPost(HttpRequest.sendCode(et_mobile.getText().toString()), new HttpCallback() {
            @Override
            public void onResponse(RespEntity respEntity) {
            }
        });
        isCountDown = true;
        // 60 000 ms in 1 000 ms ticks. For example, with 45 300 ms left the label reads 剩余45秒,
        // because the integer division drops the remainder.
        timer = new CountDownTimer(60 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Disabling on every tick keeps the label unclickable for the whole countdown, in
                // step with the flag.
                tv_getCode.setEnabled(false);
                tv_getCode.setTextColor(ActivityCompat.getColor(WxBindActivity.this, R.color.color999));
                tv_getCode.setText("剩余" + (millisUntilFinished / 1000) + "秒");
            }

            @Override
            public void onFinish() {
                // Re-enables the label and clears the flag, so the next tap can request a new
                // code.
                tv_getCode.setEnabled(true);
                tv_getCode.setTextColor(ActivityCompat.getColor(WxBindActivity.this, R.color.colorPrimary));
                tv_getCode.setText("重新获取");
                isCountDown = false;
            }
        };
        timer.start();
    }

    @Override
    protected void initialHeader(Button titleLift, Button titleCenter, Button titleRight) {
        super.initialHeader(titleLift, titleCenter, titleRight);
        titleCenter.setText("绑定手机号");
    }

    @Override
    protected void onDestroy() {
        // The countdown would keep this finished screen and update its views.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    @Override
    public int getLayoutResID() {
        return R.layout.act_wx_bind;
    }
}
