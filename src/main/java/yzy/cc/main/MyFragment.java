/*
 * Shows the signed-in user's profile page and acts on its rows. A profile request fills the name,
 * avatar and link rows, and each row either opens a web page built from URLs in that response or
 * starts a confirmation dialog. The response is kept in mData, and the row click handler does
 * nothing until it is set; the fetched user is also pushed to the hosting MainActivity. Changing
 * the avatar runs as a chain: permission check, camera or gallery pick, confirmation, compression,
 * file upload, then a post of the returned short URL as the new image. Every method casts the host
 * to MainActivity, so the fragment only works inside that activity.
 */
package yzy.cc.main;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.l1512.frame.enter.HuiImage;
import com.l1512.frame.enter.lib.callback.DialogCallback;
import com.l1512.frame.enter.lib.callback.HttpCallback;
import com.l1512.frame.enter.lib.callback.RespEntity;
import com.l1512.frame.enter.lib.excption.CodeException;
import com.l1512.frame.utils.HuiComments;
import com.l1512.frame.utils.HuiFuns;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yzy.cc.base.HttpRequest;
import yzy.cc.base.RootFragment;
import yzy.cc.bean.FileUploadInfo;
import yzy.cc.bean.MyFragmentData;
import yzy.cc.bean.User;
import yzy.cc.main.home.WebActivity;
import yzy.cc.main.my.LoginActivity;
import yzy.cc.util.AppUtil;
import yzy.cc.util.BitmapUtil;
import yzy.cc.util.gallery.GalleryHelper;
import yzy.cc.util.gallery.ImageInfo;

public class MyFragment extends RootFragment {

    private final static String BUG = "HomeFragment";

    private TextView tv_user;
    private TextView tv_version;
    private ImageView iv_user;
    private RelativeLayout relative_active,relative_setting,
            relative_wx_bind,relative_sign_out,relative_certificate,relative_hintlucky;
    private TextView exit_login;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Holds the last successful profile response. It stays null until the first getData success
     * and is replaced on each later success.
     */
    private MyFragmentData mData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * One listener serves all link rows and the logout text, branching on the id of the clicked
     * view.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps before the first profile load are ignored, because every branch reads URLs from
            // mData.
            if (mData == null) return;
            MainActivity mainActivity = (MainActivity) getActivity();
            switch (v.getId()){
                case R.id.relative_active:
                    mainActivity.startActivity(WebActivity.class,
                            mainActivity.buildWebUrl(mData.activity_url,null));
                    break;
                case R.id.relative_setting:
                    // The settings page receives the cached user's name, mobile and image path as
                    // parameters for buildWebUrl. getLoginUser() must not be null here.
                    User user = mainActivity.getLoginUser();
                    Map<String,String> map = new HashMap<>();
                    map.put("realname",user.realname);
                    map.put("mobile",user.mobile);
                    map.put("img",user.img);
                    mainActivity.startActivity(WebActivity.class,
                            mainActivity.buildWebUrl(mData.setting_url,map));
                    break;
                case R.id.relative_wx_bind:
                    unBindWx();
                    break;
                case R.id.relative_sign_out:
                    signout();
                    break;
                case R.id.relative_certificate:
                    // An empty certificate URL makes the tap do nothing instead of opening an
                    // empty page.
                    if (TextUtils.isEmpty(mData.certificate_url)) {
                        return;
                    }
                    mainActivity.startActivity(WebActivity.class,
                            mainActivity.buildWebUrl(mData.certificate_url,null));
                    break;
                case R.id.relative_hintlucky:
                    // Applies the same empty check to the winner record URL.
                    if (TextUtils.isEmpty(mData.winner_record)) {
                        return;
                    }
                    mainActivity.startActivity(WebActivity.class,
                            mainActivity.buildWebUrl(mData.winner_record,null));
                    break;
                case R.id.exit_login:
                    exitDialog();
                    break;
            }
        }
    };

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_my;
    }

    @Override
    public void onFragmentCreated(Bundle savedInstanceState) {

    }

    /**
     * Binds views and listeners only. The first data load comes from onResume, which runs after
     * this.
     */
    @Override
    public void onViewInit(View view, @Nullable Bundle savedInstanceState) {
        refreshLayout = view.findViewById(R.id.refreshLayout);
        iv_user = view.findViewById(R.id.iv_user);
        tv_user = view.findViewById(R.id.tv_user);
        tv_version = view.findViewById(R.id.tv_version);
        relative_active = view.findViewById(R.id.relative_active);
        relative_setting = view.findViewById(R.id.relative_setting);
        relative_wx_bind = view.findViewById(R.id.relative_wx_bind);
        relative_sign_out = view.findViewById(R.id.relative_sign_out);
        relative_certificate = view.findViewById(R.id.relative_certificate);
        relative_hintlucky = view.findViewById(R.id.relative_hintlucky);
        exit_login = view.findViewById(R.id.exit_login);
        relative_wx_bind.setOnClickListener(onClickListener);
        relative_sign_out.setOnClickListener(onClickListener);
        relative_active.setOnClickListener(onClickListener);
        relative_setting.setOnClickListener(onClickListener);
        relative_certificate.setOnClickListener(onClickListener);
        relative_hintlucky.setOnClickListener(onClickListener);
        exit_login.setOnClickListener(onClickListener);
        // Tapping the avatar starts the picture-change chain through selectImg.
        iv_user.setOnClickListener(v -> selectImg());
        // Pull-to-refresh passes false to getData, which clears the spinner on both success and
        // failure.
        refreshLayout.setOnRefreshListener(() -> getData(false));
        // Shows the app's version name after the prefix "V ".
        tv_version.setText(String.format("V %s",AppUtil.getVersionName(getActivity())));
    }

    /**
     * After confirmation, posts an unbind request with the cached user's id. On a response it
     * shows the server message, opens the login screen and finishes MainActivity, so the user has
     * to sign in again.
     */
    private void unBindWx(){
        MainActivity mainActivity = (MainActivity) getActivity();
        HuiComments.showAlertDialog(mainActivity,"提示",
                "解绑后无法使用微信登录,确定要解除微信绑定吗?","确定", "取消",
                new DialogCallback() {
            @Override
            public void callback() {
                User user = mainActivity.getLoginUser();
                // The numeric id is turned into a string by appending "" before it goes to the
                // request builder.
                mainActivity.httpPost(HttpRequest.unBindWx(user.id + ""), new HttpCallback() {
                    @Override
                    public void onResponse(RespEntity entity) {
                        Toast.makeText(mainActivity,entity.getMsg(),Toast.LENGTH_SHORT).show();
                        MyFragment.this.startActivity(LoginActivity.class);
                        mainActivity.finish();
                    }
                });
            }
        });
    }

    /**
     * After confirmation, follows the same response path as unBindWx: it toasts the server
     * message, opens login and finishes the host.
     */
    private void signout(){
        MainActivity mainActivity = (MainActivity) getActivity();
        HuiComments.showAlertDialog(mainActivity,"提示",
                "确定要注销您的账号吗?","确定","取消",
                new DialogCallback() {
            @Override
            public void callback() {
                User user = mainActivity.getLoginUser();
                mainActivity.httpPost(HttpRequest.unBindWx(user.id + ""), new HttpCallback() {
                    @Override
                    public void onResponse(RespEntity entity) {
                        Toast.makeText(mainActivity,entity.getMsg(),Toast.LENGTH_SHORT).show();
                        MyFragment.this.startActivity(LoginActivity.class);
                        mainActivity.finish();
                    }
                });
            }
        });
    }

    /**
     * Fetches the profile and fills the page. showDialog is handed to HttpCallback's constructor,
     * and both callers in this class pass false.
     */
    private void getData(boolean showDialog){
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.httpPost(HttpRequest.getMineInfo(), new HttpCallback<MyFragmentData>(showDialog) {
            @Override
            public void onResponse(RespEntity<MyFragmentData> entity) {
                MyFragmentData mineData = entity.getResult();
                User user = mineData.user;
                tv_user.setText(user.realname);
                // The unbind row is shown only when the user has a non-empty app_opentid and is
                // hidden otherwise.
                relative_wx_bind.setVisibility(TextUtils.isEmpty(user.app_opentid) ? View.GONE : View.VISIBLE);
                // The avatar is drawn as a circle from a fixed prefix plus user.img. It falls back
                // to the default head drawable if loading fails.
                HuiImage.getInstance().from(mainActivity,"https://files.example/f/d/" + user.img)
                        .figError(R.drawable.icon_def_head)
                        .loaderCircle(iv_user);
                // Refreshes the host's cached user, so the settings branch and unBindWx read the
                // values just fetched.
                mainActivity.setUser(user);
                // mData is assigned only after the views are filled. From this point the row
                // clicks become active.
                mData = mineData;
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void handlerFailed(CodeException e) {
                super.handlerFailed(e);
                // A failure also stops the refresh spinner; without this the spinner would keep
                // turning until a later success.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Compresses the chosen image through BitmapUtil, then uploads the first resulting path as the
     * multipart field "file". The first FileUploadInfo in the response supplies the shorturl that
     * updateUser saves, so the upload must return at least one entry.
     */
    private void uploadUserImg(String imgPath){
        MainActivity mainActivity = (MainActivity) getActivity();
        BitmapUtil.executeCompressTask(mainActivity, Arrays.asList(imgPath),filePaths ->
                mainActivity.httpUpload("https://files.example/f/u/", null, "file",
                        new File(filePaths.get(0)), new HttpCallback<List<FileUploadInfo>>() {
                    @Override
                    public void onResponse(RespEntity<List<FileUploadInfo>> entity) {
                        FileUploadInfo fileUploadInfo = entity.getResult().get(0);
                        updateUser(fileUploadInfo.shorturl);
                    }
                }));
    }

    /**
     * Posts the new image URL as the "img" parameter. On success it redraws the avatar from the
     * returned user's img and stores that user in the host. Unlike getData, no fallback drawable
     * is set here.
     */
    final void updateUser(String url){
        MainActivity mainActivity = (MainActivity) getActivity();
        HttpRequest.ParamsMap paramsMap = new HttpRequest.ParamsMap();
        paramsMap.put("img",url);
        mainActivity.httpPost(HttpRequest.updateUser(paramsMap), new HttpCallback<User>() {
            @Override
            public void onResponse(RespEntity<User> entity) {
                User user = entity.getResult();
                HuiImage.getInstance().from(mainActivity, "https://files.example/f/d/" + user.img)
                        .loaderCircle(iv_user);
                mainActivity.setUser(user);
            }

            @Override
            public void handlerFailed(CodeException e) {
                super.handlerFailed(e);
            }
        });
    }

    /**
     * After confirmation, opens the login screen and finishes the host. This method makes no
     * request.
     */
    private void exitDialog(){
        HuiComments.showAlertDialog(getActivity(),"提示",
                "确定要退出登录吗？","确定","取消",
                new DialogCallback() {
            @Override
            public void callback() {
                MyFragment.this.startActivity(LoginActivity.class);
                MyFragment.this.getActivity().finish();
            }
        });
    }

    /**
     * Checks permissions first. If getPermissions(2,0) returns false, a dialog offers to call
     * getPermissions(2,1) and the method returns, so the user must tap the avatar again after
     * granting. Otherwise pickImageMulti handles the pick, with a fallback that opens
     * GalleryHelper with 1; both paths end in setImgFilePath.
     */
    private void selectImg(){
        if (!((MainActivity)getActivity()).getPermissions(2,0)){
            HuiComments.showAlertDialog(getActivity(),"提示",
                    "上传图片和更换头像需要访问您的系统相册权限、相机权限、存储权限、视频权限，如需更换图片请点击授权","授权","取消",
                    new DialogCallback() {
                @Override
                public void callback() {
                    ((MainActivity)getActivity()).getPermissions(2,1);
                }
            });
            return;
        }
        MainActivity mainActivity = (MainActivity) getActivity();
        HuiFuns.pickImageMulti(mainActivity.getCtxProxy(), false,
                new HuiFuns.FunsCallback() {
            @Override
            public void onSuccess(Bitmap bitmap, final String path) {
                Log.d(BUG,"selectImg path: "+path);
                setImgFilePath(path);
            }

            @Override
            public void onFailed(String msg) {

            }
        }, () -> GalleryHelper.startActivity(1, mainActivity, new GalleryHelper.GalleryCallback() {
            @Override
            public void callback(List<ImageInfo> imgList) {
                // Only the first image of the gallery result is used, so the list is expected to
                // be non-empty.
                setImgFilePath(imgList.get(0).imgPath);
            }
        }));
    }

    /**
     * Confirmation gate before the upload. Cancelling drops the picked path and nothing is sent.
     */
    final void setImgFilePath(final String imgPath){
        HuiComments.showAlertDialog(getActivity(),"提示",
                "确定要修改头像吗?","确定","取消",
                new DialogCallback() {
            @Override
            public void callback() {
                uploadUserImg(imgPath);
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Reloads on every resume, so returning from settings or a web page shows fresh profile data.
     */
    @Override
    public void onResume() {
        super.onResume();
        getData(false);
    }
}
