/*
 * Shows a share sheet in an AppWindow and sends a web-page link to a WeChat chat. Tapping the
 * WeChat entry dismisses the sheet and then calls ShareCallback, while cancel only dismisses it.
 * shareActiveToWx works on its own: it builds the page message with a launcher-icon thumbnail and
 * sends it through the IWXAPI passed in.
 */
package yzy.cc.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import yzy.cc.base.SectActivity;
import yzy.cc.main.R;
import yzy.cc.util.BitmapUtil;

public class ShareWindow {

    private AppWindow appWindow;
    private static final String BUG = "ShareWindow";

    public ShareWindow(AppCompatActivity activity, ShareCallback shareCallback) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_share_window, null, false);
        //微信分享
        view.findViewById(R.id.linear_wx_share).setOnClickListener(v -> {
            // appWindow is assigned at the end of the constructor, which happens before any click
            // can reach this handler.
            appWindow.dismiss();
            if (shareCallback != null) {
                shareCallback.onWxShare();
            }
        });
        //取消
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            appWindow.dismiss();
        });
        appWindow = new AppWindow(activity, view);
    }

    public void show() {
        appWindow.show();
    }


    public void shareActiveToWx(IWXAPI wxapi, SectActivity sectActivity, String url, String title, int type) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        // A type of 1 selects the team-activity text, and any other value selects the
        // personal-activity text.
        msg.description = type == 1 ? "团队活动\n点击建立我的团队" : "个人活动\n点击报名参加活动";
        Bitmap thumb = BitmapFactory.decodeResource(sectActivity.getResources(), R.mipmap.ic_launcher);
        //缩略图
        msg.thumbData = BitmapUtil.bmpToByteArray(thumb, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds gives each request its own transaction tag.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        // WXSceneSession sends the page into a chat session.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        //调用api接口发送数据到微信
        wxapi.sendReq(req);
    }

    public interface ShareCallback {
        void onWxShare();
    }
}
