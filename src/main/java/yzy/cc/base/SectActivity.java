/*
 * Base activity built on HuiActivity. After super.onCreate it looks up optional header buttons and
 * a toolbar and wires their back actions to finish. It adds dialog, image and share helpers, and
 * posts HttpRequest maps after merging common fields such as the access token. The logged-in User
 * is kept both in the TSIApp field and as JSON in SharedPreferences, with the in-memory copy read
 * first.
 */
package yzy.cc.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.l1512.frame.enter.HuiActivity;
import com.l1512.frame.enter.HuiImage;
import com.l1512.frame.enter.lib.callback.DialogCallback;
import com.l1512.frame.enter.lib.callback.HttpCallback;
import com.l1512.frame.utils.HuiComments;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import yzy.cc.bean.User;
import yzy.cc.main.R;
import yzy.cc.util.AppUtil;

/**
 * 自定义Activity
 */
public abstract class SectActivity extends HuiActivity {
    protected Button btn_left, btn_right, btn_title;
    protected LinearLayout header_layout;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are looked up after super.onCreate; any that the current layout lacks come back
        // null, and initialialHeader and initToolbar skip null views.
        header_layout = findViewById(R.id.header_layout_view);
        btn_left = findViewById(R.id.header_btn_left);
        btn_title = findViewById(R.id.header_btn_title);
        btn_right = findViewById(R.id.header_btn_right);
        this.initialHeader(btn_left, btn_title, btn_right);

        toolbar=findViewById(R.id.toolbar);
        this.initToolbar(toolbar);

    }

    public Toolbar getToolbar(){
        return toolbar;
    }

    /**
     * Only a non-null toolbar becomes the support action bar, and its navigation icon closes the
     * activity.
     */
    public void initToolbar(Toolbar toolbar) {
        if(toolbar!=null){
            this.setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

    }




    public void showAlertDialog(String msg) {
        HuiComments.showAlertDialog(this, msg);
    }

    /**
     * These overloads fix the title to 提示; the one-argument form passes no title to HuiComments.
     */
    public void showAlertDialog(String msg, String positive, String negative, DialogCallback callBack) {
        HuiComments.showAlertDialog(this, "提示", msg, positive, negative, callBack);
    }


    public void showAlertDialog(String msg, String negative, DialogCallback callBack) {
        HuiComments.showAlertDialog(this, "提示", msg, negative, callBack);
    }

    public void showAlertDialog(String msg, String positive_msg, String negative_msg, DialogCallback callBack_positive, DialogCallback callBack_negative) {
        HuiComments.showAlertDialog(this, "提示", msg, positive_msg, negative_msg, callBack_positive, callBack_negative);
    }
    /**
     * 图片异步
     */
    public void imageLoader(ImageView imageView, Object imgUrl, int defaultImgId, String defUrl) {
        // The same resource id serves as both the loading and the error placeholder.
        HuiImage.getInstance().from(this, imgUrl)
                .figLoading(defaultImgId).figError(defaultImgId)
                .loaderCropCorner(imageView, 0);
    }

    public void imageLoaderCircleDefault(ImageView imageView, Object imgUrl, int defaultImgId) {
        HuiImage.getInstance().from(this, imgUrl)
                .figError(defaultImgId).figLoading(defaultImgId)
                .loaderCircle(imageView);
    }

    public void setStatusBarTranslucent() {
        // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets content draw behind the status bar, and the
        // transparent colour then lets that content show through it.
        int systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    public Button getHeaderLeft() {
        return this.btn_left;
    }

    public Button getHeaderRight() {
        return this.btn_right;
    }

    public Button getHeaderCenter() {
        return this.btn_title;
    }

    public LinearLayout getHeaderLayout() {
        return this.header_layout;
    }

    /**
     * Only the left button gets behaviour, closing the activity; center and right are left
     * untouched here, and a null left is skipped.
     */
    protected void initialHeader(Button left, Button center, Button right) {
        if (left != null) {
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }


    /**
     * 分享文字
     */
    public void shareMessage(String content) {

        // Started directly without a chooser; if no app handles ACTION_SEND with text/plain,
        // startActivity throws ActivityNotFoundException.
        Intent textIntent = new Intent();
        textIntent.setAction(Intent.ACTION_SEND);
        textIntent.addCategory(Intent.CATEGORY_DEFAULT);
        textIntent.setType("text/plain");
        textIntent.putExtra(Intent.EXTRA_TEXT, content);
        startActivity(textIntent);
    }


    /**
     * Http请求
     */
    public void httpPost(HttpRequest.ParamsMap params, HttpCallback callBack) {
        // A null map becomes an empty one so the base fields can still be merged.
        if (params == null) {
            params = new HttpRequest.ParamsMap();
        }
        // Base fields are merged before the URL is taken out and overwrite caller entries with the
        // same name, e.g. a caller's own access_token.
        params.putAll(getBaseHttpParams());
        // params must come from an HttpRequest builder: remove both returns the endpoint stored by
        // getParamsMap and keeps it from being posted as a form field.
        super.httpPost(params.remove(HttpRequest.URL), params, callBack);
    }




    public HttpRequest.ParamsMap getBaseHttpParams() {
        HttpRequest.ParamsMap params = new HttpRequest.ParamsMap();
        // This goes through ParamsMap.put, so with no logged-in user the null token is dropped and
        // the request has no access_token field.
        params.put("access_token", getAccessToken());
        params.put("org_flag", ConsHB.ORG_FLAG);


        params.put("G_V", AppUtil.getVersionName(this));
        params.put("G_T", "1");
        params.put("G_E", "1");
        params.put("phone_type", android.os.Build.MODEL);
        params.put("phone_os",android.os.Build.VERSION.RELEASE);

        return params;

    }

    /**
     * Picks ? or & by whether url already contains ?, appends each pair followed by &, then trims
     * the last character. Example: url "page?id=1" with an empty map gives
     * "page?id=1&access_token=T&org_flag=F", with pairs in the map's iteration order. A map passed
     * by the caller gets access_token and org_flag written into it.
     */
    public String buildWebUrl(final String url, Map<String, String> param) {
        StringBuilder sb = new StringBuilder(url);

        int position = sb.lastIndexOf("?");
        if (position == -1) {
            sb.append("?");
        } else {
            sb.append("&");
        }

        if (param == null) {
            param = new HashMap<String, String>();
        }

        param.put("access_token", getAccessToken());
        param.put("org_flag", ConsHB.ORG_FLAG);

        Iterator<Map.Entry<String, String>> entries = param.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, String> entry = entries.next();

            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
            sb.append("&");
        }

        // The map always holds at least the two added keys, so the builder always ends with & and
        // deleting the last character removes exactly that.
        return sb.deleteCharAt(sb.length() - 1).toString();

    }
    // 用户信息
    public String getAccessToken() {
        User user = getLoginUser();
        return user != null ? user.access_token : null;
    }
    public void setUser(User user) {
        // The cast requires the application class to be TSIApp.
        TSIApp application = (TSIApp) getApplication();
        application.user = user;

        SharedPreferences prefs = getSharedPreferences(ConsHB.PREFS_VAL, MODE_PRIVATE);
        // null logs out by removing the JSON entry; otherwise the User is serialized with Gson.
        // apply writes to disk asynchronously, while the in-memory field changes at once.
        if (user == null) {
            prefs.edit().remove(ConsHB.USERINFO).apply();
        } else {
            prefs.edit().putString(ConsHB.USERINFO, new Gson().toJson(user)).apply();
        }
    }
    public User getLoginUser() {
        TSIApp application = (TSIApp) getApplication();
        // Memory is checked first; on a cold start the stored JSON is parsed once and cached back
        // into TSIApp.user, so later calls skip Gson and return null only when neither source has
        // a user.
        if (application.user != null) {
            return application.user;
        }

        String userStr = getSharedPreferences(ConsHB.PREFS_VAL, MODE_PRIVATE).getString(ConsHB.USERINFO, null);
        if (!TextUtils.isEmpty(userStr)) {
            application.user = new Gson().fromJson(userStr, User.class);

            return application.user;
        }

        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
