/*
 * Shows a share poster fetched from the server and lets the user save it to the gallery. The
 * poster request carries a page URL built from the intent's parameters plus their act_id and
 * tuan_id. The response is a base64 image that is decoded, displayed and written to a temporary
 * file, and the confirm button stores that file in the gallery.
 */
package yzy.cc.main.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.l1512.frame.enter.lib.callback.HttpCallback;
import com.l1512.frame.enter.lib.callback.RespEntity;

import java.util.HashMap;

import yzy.cc.base.HttpRequest;
import yzy.cc.base.SectActivity;
import yzy.cc.main.R;
import yzy.cc.util.BitmapUtil;
import yzy.cc.util.FileUtil;

public class ActivePosterActivity extends SectActivity {
    private static final String BUG = ActivePosterActivity.class.getSimpleName();

    ImageView iv_poster;
    /**
     * Stays empty until the poster response has written the bitmap to a temp file.
     */
    String filePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iv_poster = findViewById(R.id.iv_poster);
        HashMap<String, String> params = getIntentValue();
        // remove() both reads the path fragment and drops it before params is passed, so "content"
        // is absent from the query parameters given to buildWebUrl.
        String url = buildWebUrl("https://portal.example" + params.remove("content"), params);
        httpPost(HttpRequest.getSharePoster(params.get("act_id"),
                params.get("tuan_id"),
                url
        ), new HttpCallback<String>() {
            @Override
            public void onResponse(RespEntity<String> httpEntity) {
                Bitmap bitmap = BitmapUtil.base64ToBitmap(httpEntity.getResult());
                iv_poster.setImageBitmap(bitmap);
                filePath = FileUtil.getInstance().saveBitmapToTempFile(bitmap);
            }
        });
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is saved, or said to be, until the poster has arrived and been stored.
                if (TextUtils.isEmpty(filePath)) return;
                //存储于相册
                BitmapUtil.insertImage(ActivePosterActivity.this, filePath);
                showText("保存成功");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public int getLayoutResID() {
        return R.layout.act_active_poster;
    }
}
