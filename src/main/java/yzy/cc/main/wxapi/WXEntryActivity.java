/*
 * Handles callbacks from the WeChat SDK. onCreate and onNewIntent pass the incoming intent to
 * IWXAPI.handleIntent, which calls back into onReq or onResp. onResp hands results off through the
 * ActivityDataServer store named after this class, then finishes the activity. A mini-program
 * launch stores its integer reply under HomeFragment's class name, and a successful login stores
 * its auth code under "wx_bind_intent".
 */
package yzy.cc.main.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.l1512.frame.enter.lib.ActivityDataServer;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import yzy.cc.main.HomeFragment;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI wxApi;
    public static final String BUG = "WXEntryActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //SDK 在接收到微信请求或者微信向第三方应用发送消息后，会回调到 WXEntryActivity 中的onReq或者onResp方法中。

        super.onCreate(savedInstanceState);

        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);

        // If handleIntent throws, the error is printed and this activity finishes, since no
        // response callback runs to finish it.
        try {
            Intent intent = getIntent();
            wxApi.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return the newest intent, not
        // the one the activity was first created with.
        setIntent(intent);
        wxApi.handleIntent(intent, this);//必须调用此句话
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    //请求回调
    @Override
    public void onReq(BaseReq baseReq) {
        baseReq.getType();
    }

    //发送消息的回调
    @Override
    public void onResp(BaseResp baseResp) {
        // Only mini-program launch and login responses are handled; any other type goes straight
        // to finish.
        switch (baseResp.getType()) {
            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM: {
                WXLaunchMiniProgram.Resp resp = (WXLaunchMiniProgram.Resp) baseResp;
                // extMsg must hold a decimal integer; any other answer is dropped, and finish still
                // runs.
                try {
                    ActivityDataServer.getDataServer(getClass().getName())
                            .setData(HomeFragment.class.getName(), Integer.parseInt(resp.extMsg));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            }
            // This case is last, so it needs no break.
            case ConstantsAPI.COMMAND_SENDAUTH:
                wxLoginAuth(baseResp);
        }
        // This runs after every response type, so the activity closes once a response is handled.
        finish();
    }


    private void wxLoginAuth(BaseResp baseResp) {
        // The cast relies on onResp having already matched COMMAND_SENDAUTH.
        SendAuth.Resp resp = (SendAuth.Resp) baseResp;
        // Only ERR_OK keeps the code; every other error code, including denial, shows the same
        // "login cancelled" toast.
        switch (baseResp.errCode) {
            //发送成功
            case BaseResp.ErrCode.ERR_OK:
                ActivityDataServer.getDataServer(getClass().getName()).setData("wx_bind_intent", resp.code);
                break;
            default: {
                Toast.makeText(WXEntryActivity.this, "微信登录已取消", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}
