/*
 * Phone-number-and-code login screen with a WeChat login option. All three actions need the
 * privacy checkbox, whose agreement is saved in default preferences under "agreen_premissions";
 * the first launch shows an agreement dialog instead. Requesting a code sends it and starts a
 * 60-second countdown that blocks repeat requests. WeChat login sends an auth request, and the
 * returned code arrives through a watch on WXEntryActivity. That code is exchanged for a mobile
 * number, which either logs in or opens WxBindActivity. A successful login stores the user and
 * opens MainActivity, and every request here goes through httpPostNoAndroidId.
 */
package yzy.cc.main.my;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.l1512.frame.enter.lib.ActivityWatch;
import com.l1512.frame.enter.lib.callback.DialogCallback;
import com.l1512.frame.enter.lib.callback.HttpCallback;
import com.l1512.frame.enter.lib.callback.RespEntity;
import com.l1512.frame.utils.HuiComments;
import com.l1512.frame.utils.HuiToolCtx;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;

import yzy.cc.base.HttpRequest;
import yzy.cc.base.SectActivity;
import yzy.cc.bean.User;
import yzy.cc.main.MainActivity;
import yzy.cc.main.R;
import yzy.cc.main.home.WebActivity;
import yzy.cc.main.wxapi.WXEntryActivity;
import yzy.cc.util.AppUtil;

public class LoginActivity extends SectActivity {
    private static final String BUG = "LoginActivity";

    /**
     * Only results carrying this request code are logged by onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST = 1;
    private String permissionInfo;

    private EditText et_mobile, et_code;
    private TextView tv_getcode, btn_login, tv_user_protocol, tv_private_protocol;

    private CheckBox cb_private_protocol;
    /**
     * True from sending a code until the timer finishes; countDown returns at once while it is
     * set, so repeated taps send no extra codes.
     */
    private boolean isCountDown;
    private CountDownTimer countDownTimer;
    private ImageView iv_wxlogin;

    @Override
    public int getLayoutResID() {
        return R.layout.act_login;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();

        iv_wxlogin = findViewById(R.id.iv_wxlogin);
        et_mobile = findViewById(R.id.et_mobile);
        et_code = findViewById(R.id.et_code);
        tv_getcode = findViewById(R.id.tv_getcode);
        btn_login = findViewById(R.id.btn_login);
        tv_user_protocol = findViewById(R.id.tv_user_protocol);
        tv_private_protocol = findViewById(R.id.tv_private_protocol);
        cb_private_protocol = findViewById(R.id.cb_private_protocol);

        // On the first launch the flag is written before the dialog shows, so the dialog appears
        // only once. The box starts unchecked and becomes checked only through the dialog's agree
        // callback. Later launches restore the box from the saved agreement.
        if (!HuiToolCtx.getInstance().getPrefsDefault().getBoolean("dialog_private_protocol_pop", false)) {
            HuiToolCtx.getInstance().getEditorDefault().putBoolean("dialog_private_protocol_pop", true).commit();
            showIntimateDialog();
            cb_private_protocol.setChecked(false);
        } else {
            if (HuiToolCtx.getInstance().getPrefsDefault().getBoolean("agreen_premissions", false)) {
                cb_private_protocol.setChecked(true);
            } else {
                cb_private_protocol.setChecked(false);
            }
        }

        cb_private_protocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only checking the box stores agreement. Unchecking leaves the saved flag true,
                // so the box comes back checked on the next launch.
                if (cb_private_protocol.isChecked()) {
                    if (!HuiToolCtx.getInstance().getPrefsDefault().getBoolean("agreen_premissions", false)) {
                        HuiToolCtx.getInstance().getEditorDefault().putBoolean("agreen_premissions", true).commit();
                    }
                }
            }
        });

        iv_wxlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cb_private_protocol.isChecked()) {
                    // A new API instance is created on each tap, and the request is sent only if
                    // the WeChat app is installed.
                    IWXAPI api = WXAPIFactory.createWXAPI(LoginActivity.this, "YOUR_WX_APP_ID");
                    if (!api.isWXAppInstalled()) {
                        Toast.makeText(LoginActivity.this, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //发送请求授权参数
                    SendAuth.Req req = new SendAuth.Req();
                    // The snsapi_userinfo scope asks WeChat for the user's profile; WeChat returns
                    // the state string unchanged with the response.
                    req.scope = "snsapi_userinfo";
                    req.state = "wechat_sdk_demo_test";
                    api.sendReq(req);
                } else {
                    showText("请同意隐私协议");
                }
            }
        });

        tv_getcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cb_private_protocol.isChecked()) {
                    // Only emptiness is checked here, not the number's format.
                    if (TextUtils.isEmpty(et_mobile.getText().toString())) {
                        showText("请填写手机号");
                    } else {
                        countDown();
                    }
                } else {
                    showText("请同意隐私协议");
                }
            }
        });

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cb_private_protocol.isChecked()) {
                    String mobile = et_mobile.getText().toString();
                    String code = et_code.getText().toString();
                    if (TextUtils.isEmpty(mobile)) {
                        showText("请填写手机号");
                    } else if (TextUtils.isEmpty(code)) {
                        showText("请填写验证码");
                    } else {
                        // Logging in starts the request before closing the keyboard; the screen
                        // closes only when the request answers.
                        loginService(mobile, code);
                        hideSoftInput();
                    }
                } else {
                    showText("请同意隐私协议");
                }
            }
        });

        tv_user_protocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The protocol pages open in WebActivity through buildWebUrl, with no extra query
                // parameters.
                String url = "https://portal.example/service/app/lpzapp/jcDemo/lpz_user_protocol";
                startActivity(WebActivity.class, buildWebUrl(url, null));
            }
        });

        tv_private_protocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://portal.example/service/app/lpzapp/jcDemo/lpz_protocol";
                startActivity(WebActivity.class, buildWebUrl(url, null));
            }
        });

        // WXEntryActivity posts the WeChat auth code under "wx_bind_intent", and this watch passes
        // it to parseMobile.
        watch(WXEntryActivity.class, "wx_bind_intent", new ActivityWatch.WatchBack() {
            @Override
            public void receive(Object wxCode) {
                parseMobile((String) wxCode);
            }
        });

        // The current user is reset to null each time the screen is created; loginService sets it
        // again on success.
        setUser(null);
    }

    private void hideSoftInput() {
        // Closes the keyboard for the window of the focused view, using the input method service
        // when available.
        InputMethodManager systemService = ActivityCompat.getSystemService(this, InputMethodManager.class);
        if (systemService != null)
            systemService.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void parseMobile(String wxCode) {
        HttpRequest.ParamsMap map = HttpRequest.getMobileByCode(wxCode);
        httpPostNoAndroidId(map, new HttpCallback<HashMap<String, String>>(false) {
            @Override
            public void onResponse(RespEntity<HashMap<String, String>> respEntity) {
                HashMap<String, String> result = respEntity.getResult();
                String mobile = result.get("mobile");
                // With no mobile in the result, the returned app_opentid goes to WxBindActivity
                // and this screen closes. Otherwise login goes ahead with the returned mobile and
                // a fixed code string.
                if (TextUtils.isEmpty(mobile)) {
                    startActivity(WxBindActivity.class, result.get("app_opentid"));
                    finish();
                } else {
                    loginService(result.get("mobile"), "9879");
                }
            }
        });
    }

    private void loginService(String mobile, String code) {
        HttpRequest.ParamsMap map = HttpRequest.login(mobile, code);
        httpPostNoAndroidId(map, new HttpCallback<User>() {
            @Override
            public void onResponse(RespEntity<User> respEntity) {
                // The user is stored before MainActivity opens, and finish() keeps back from
                // returning to the login screen.
                setUser(respEntity.getResult());
                startActivity(MainActivity.class);
                finish();
            }
        });

    }

    private void countDown() {
        if (isCountDown) {
            return;
        }
        // The send-code request is fired without waiting for its answer, and the countdown starts
        // right away whatever the outcome.
        httpPostNoAndroidId(HttpRequest.sendCode(et_mobile.getText().toString()), new HttpCallback() {
            @Override
            public void onResponse(RespEntity respEntity) {
            }
        });
        isCountDown = true;
        // 60 000 ms in total with a 1 000 ms tick. Integer division truncates the remaining time,
        // so 59 999 ms shows 59 seconds; when the timer finishes, the button is enabled again with
        // a retry label.
        countDownTimer = new CountDownTimer(1000 * 60, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tv_getcode.setEnabled(false);
                tv_getcode.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.color999));
                tv_getcode.setText("剩余" + millisUntilFinished / 1000 + "秒");
            }

            @Override
            public void onFinish() {
                tv_getcode.setEnabled(true);
                tv_getcode.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.colorPrimary));
                tv_getcode.setText("重新获取");
                // Clearing the flag lets the next tap send a new code.
                isCountDown = false;
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // The countdown would keep this finished screen and update its views.
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(BUG, "onRequestPermissionsResult requestCode: " + requestCode);

        if (requestCode == PERMISSION_REQUEST) {
            int length = permissions.length;
            // grantResults[i] belongs to permissions[i]; each result is only logged, and nothing
            // else depends on it.
            for (int i = 0; i < length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(BUG, "[权限]" + permissions[i] + "申请成功");
                } else {
                    Log.d(BUG, "[权限]" + permissions[i] + "申请失败");
                }
            }
        }
    }

    /**
     * @return 已授权或应显示说明UI时返回true；否则把权限加入列表并返回false
     */
    public boolean addPermission(ArrayList<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            } else {
                permissionsList.add(permission);
                return false;
            }
        } else {
            return true;
        }
    }

    public void showIntimateDialog() {
        HuiComments.showIntimateDialog(LoginActivity.this, new DialogCallback() {
            @Override
            public void callback() {
                // Agreeing performs a click on the checkbox. The click turns it on and runs its
                // listener, so the agreement is saved exactly as if the user had ticked it. The
                // second callback does nothing, and the two spans open the privacy and user
                // protocol pages.
                cb_private_protocol.performClick();
            }
        }, new DialogCallback() {
            @Override
            public void callback() {

            }
        }, new ClickableSpan() {
            @Override
            public void onClick(View view) {
                String url = "https://portal.example/service/app/lpzapp/jcDemo/lpz_protocol";
                startActivity(WebActivity.class, buildWebUrl(url, null));
            }

        }, new ClickableSpan() {
            @Override
            public void onClick(View view) {
                String url = "https://portal.example/service/app/lpzapp/jcDemo/lpz_user_protocol";
                startActivity(WebActivity.class, buildWebUrl(url, null));
            }
        });
    }

    /**
     * 不传 AndroidId
     */
    public void httpPostNoAndroidId(HttpRequest.ParamsMap params, HttpCallback httpCallback) {
        // Null params become an empty map. The base params are merged over the request's own, so a
        // request key with the same name is overwritten. The URL entry is removed before posting,
        // so it is not sent as a form field.
        if (params == null) {
            params = new HttpRequest.ParamsMap();
        }
        params.putAll(getBaseHttpParamsNoAndroidId());
        String url = params.remove(HttpRequest.URL);
        super.httpPost(url, params, httpCallback);
    }

    /**
     * 不传 AndroidId
     */
    public HttpRequest.ParamsMap getBaseHttpParamsNoAndroidId() {
        // Built fresh on each call, so the access token and version name are always current.
        HttpRequest.ParamsMap paramsMap = new HttpRequest.ParamsMap();
        paramsMap.put("access_token", getAccessToken());
        paramsMap.put("org_flag", "YOUR_ORG_FLAG");
        paramsMap.put("G_V", AppUtil.getVersionName(this));
        paramsMap.put("G_T", "1");
        paramsMap.put("G_E", "1");
        return paramsMap;
    }
}
