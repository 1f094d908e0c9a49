/*
 * Hosts three bottom-navigation screens, checks for an app update on every resume, and opens a web
 * detail page when started through an xl-scheme link. A tab selection maps the item id to a
 * fragment class, and replaceFragment reuses one cached instance per tab. The update path runs
 * checkVersion, then compareVersion against the installed version name, then a dialog and
 * downloadApk. isSignedLikeThisApp runs before the file is handed to the installer. The static
 * getPermissions lets other components check or request location, activity recognition, camera and
 * storage permissions under one request code.
 */
package yzy.cc.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.MenuItem;

import com.l1512.frame.enter.lib.callback.HttpCallback;
import com.l1512.frame.enter.lib.callback.RespEntity;
import com.l1512.frame.enter.lib.excption.CodeException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import yzy.cc.R;
import yzy.cc.base.HttpRequest;
import yzy.cc.base.SectActivity;
import yzy.cc.bean.AppVersion;
import yzy.cc.main.home.WebActivity;
import yzy.cc.util.AppUtil;

public class MainActivity extends SectActivity {

    private static final String BUG = "MainActivity";

    public int act_current_step = 0;

    @Override
    public int getLayoutResID() {
        return R.layout.activity_main;
    }

    public BottomNavigationView navigationView;

    /**
     * Caches fragments keyed by the menu item id as text, so each tab's fragment is created once
     * and reused on later selections.
     */
    private final ArrayMap<String, Fragment> fragments = new ArrayMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTranslucent();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int itemId = item.getItemId();
                Class fragmentClass = null;

                switch (itemId){
                    case R.id.navigation_home: fragmentClass = HomeFragment.class;break;
                    case R.id.navigation_counter: fragmentClass = StepCounterFragment.class;break;
                    case R.id.navigation_my: fragmentClass = MyFragment.class; break;
                }

                // The tag is the item id in decimal text, giving one cache entry per menu item.
                replaceFragment(itemId + "", fragmentClass);
                return true;
            }
        });

        // This fires the listener above, so the first fragment goes through the same
        // replaceFragment path; the listener must already be set.
        navigationView.setSelectedItemId(R.id.navigation_home);

        getBrowserAppData(getIntent());

    }

    /**
     * Acts only when the scheme is exactly "xl"; a null intent or any other scheme does nothing.
     * The act_id query parameter is put into a map, buildWebUrl joins it to the detail address,
     * and WebActivity opens the result.
     */
    private void getBrowserAppData(Intent intent){
        if(null == intent) return;
        String scheme = intent.getScheme();
        if(!TextUtils.isEmpty(scheme)){
            if(TextUtils.equals(scheme, "xl")){
                Uri uri = intent.getData();
                HashMap<String, String> params = new HashMap<>();
                params.put("act_id", uri.getQueryParameter("act_id"));
                startActivity(WebActivity.class, buildWebUrl("https://community.example/service/app/lpzapp/activity/detail", params));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A running instance that receives a new intent handles it the same way as the launch
        // intent.
        getBrowserAppData(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void replaceFragment(String tag, Class fragmentClass){
        // On a cache miss the fragment is built through its no-argument constructor and cached. If
        // construction throws, the exception is only printed and nothing is cached. Each call
        // replaces the container's fragment and adds a back stack entry under the tag, so repeated
        // tab switches add entries.
        Fragment fragment = fragments.get(tag);
        if(fragment == null){
            try{
                fragment = (Fragment)fragmentClass.newInstance();
                fragments.put(tag, fragment);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.navigation_container, fragment)
                .addToBackStack(tag);
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check runs on every resume, so an update dismissed with Cancel is offered again when
        // the activity returns to the foreground.
        checkVersion();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so neither the back stack is popped nor the activity finished; the
        // launcher home screen is started instead.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    private static final int PERMISSION_REQUEST = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(BUG, "onRequestPermissionsResult requestCode: " + requestCode);
        // Results are only logged, and nothing else follows from a grant here.
        if(requestCode == PERMISSION_REQUEST){
            for(int i = 0; i < permissions.length; i++){
                if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                    Log.d(BUG, "[权限]" + permissions[i] + "申请成功");
                } else {
                    Log.d(BUG, "[权限]" + permissions[i] + "申请失败");
                }
            }
        }
    }

    /**
     * 针对Fragment
     */
    public boolean addPermission(ArrayList<String> permissions, String permission){
        // Returns true when the permission is already granted, and also when a rationale should be
        // shown; in that case it is not added. Only a denied permission that needs no rationale is
        // appended to the list, and then the method returns false.
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) { // 权限没有开启
            if (shouldShowRequestPermissionRationale(permission)){ //需要(再次)解释
                return true;
            }
            permissions.add(permission);
        } else {
            return true;
        }

        return false;
    }

    /**
     * @param flag 1 Location, 其他 Camera
     */
    public boolean getPermissions(int flag, int inRequest){
        return getPermissions(this, flag, inRequest);
    }

    /**
     * @return true 拥有权限，false 缺少权限（inRequest 不为0时发起申请）
     */
    public static boolean getPermissions(Activity activity, int flag, int inRequest){
        // Below Android 6.0 permissions are granted at install time, so nothing is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        ArrayList<String> permissions = new ArrayList<>();

        // Flag 1 gathers fine location, plus activity recognition on Android 10 and later. Any
        // other flag gathers camera and storage write. Each permission is added only if it is not
        // yet granted.
        if(flag == 1){
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) { // 权限没有开启
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && activity.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) { // 权限没有开启
                permissions.add(Manifest.permission.ACTIVITY_RECOGNITION);
            }
        }else{
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { // 权限没有开启
                permissions.add(Manifest.permission.CAMERA);
            }
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { // 权限没有开启
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        // When anything is missing the result is false. An inRequest of 0 only checks, while any
        // other value also shows the system request. Example: flag 2 with camera granted, storage
        // denied and inRequest 1 requests only storage and returns false.
        if(permissions.size() > 0){
            if(inRequest == 0) return false;

            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), PERMISSION_REQUEST);
            return false;
        }

        return true;
    }

    private AlertDialog updateDialog;

    private void checkVersion(){
        httpPost(HttpRequest.checkVersion(), new HttpCallback<AppVersion>(false) {
            @Override
            public void onResponse(RespEntity<AppVersion> entity) {
                final AppVersion appV = entity.getResult();
                // An update dialog still showing from an earlier resume is not stacked again.
                if(updateDialog != null && updateDialog.isShowing()) return;
                // Versions are compared part by part as numbers, so "1.10" is newer than "1.9" and
                // "1.2.3" newer than "1.2".
                if(!TextUtils.isEmpty(appV.version)
                        && compareVersion(appV.version, AppUtil.getVersionName(MainActivity.this)) > 0){

                    // The dialog ignores back presses and outside touches. Download closes it and
                    // starts downloadApk with the offered url and version.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                            .setTitle("新版本" + appV.version)
                            .setMessage(appV.content)
                            .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    downloadApk(appV.url, appV.version);
                                }
                            })
                            .setCancelable(false);

                    // A required update gets no Cancel button, so Download is the only way to
                    // leave the dialog.
                    if(!appV.require) {
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                    }

                    // The dialog is stored before show so the guard above sees it on the next
                    // response.
                    updateDialog = builder.create();
                    updateDialog.show();
                }
            }
        });
    }

    /** Compares dot-separated versions part by part as numbers; a missing part counts as 0. */
    private static int compareVersion(String a, String b){
        // Each part is trimmed and parsed as a long, and the first unequal pair decides the sign.
        // Example: "2.0.1" against "2.0" compares 2 with 2, 0 with 0, then 1 with 0, and returns
        // positive.
        String[] x = a.split("\\."), y = b.split("\\.");
        for(int i = 0; i < Math.max(x.length, y.length); i++){
            int c = Long.compare(i < x.length ? Long.parseLong(x[i].trim()) : 0, i < y.length ? Long.parseLong(y[i].trim()) : 0);
            if(c != 0) return c;
        }
        return 0;
    }

    private void downloadApk(String url, String version){
        // The progress dialog runs from 0 to 100 and cannot be cancelled; only success or failure
        // dismisses it.
        final ProgressDialog mExtractDialog = new ProgressDialog(this);
        mExtractDialog.setTitle(getString(R.string.app_name) + version);
        mExtractDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mExtractDialog.setMax(100);
        mExtractDialog.setIcon(R.mipmap.ic_launcher);
        mExtractDialog.setIndeterminate(false);
        mExtractDialog.setCancelable(false);
        mExtractDialog.setOnCancelListener(null);

        final String filePath = Environment.getExternalStorageDirectory().getPath() + "/stepFiles/";
        String fileName = "AiStep.apk";

        // The callback drives the dialog: it is shown on start, advanced on progress, and
        // dismissed on success or failure.
        httpDownLoad(url, null, filePath, fileName, new HttpCallback(false) {
            @Override
            public void onStart() {
                super.onStart();
                mExtractDialog.show();
            }

            @Override
            public void onResponse(RespEntity entity) {
                mExtractDialog.dismiss();//取消进度条
                // The path repeats filePath and the fixed name given to httpDownLoad, so the two
                // must stay in step.
                File apk = new File(filePath + "AiStep.apk");
                // An archive that fails the signature check is deleted and never reaches the
                // installer.
                if(!isSignedLikeThisApp(apk)){
                    Log.d(BUG, "apk signature mismatch: " + apk.getPath());
                    apk.delete();
                    return;
                }
                AppUtil.installApk(apk, MainActivity.this);
            }

            @Override
            public void inProgress(float progress) {
                super.inProgress(progress);
                // A fraction such as 0.42 is scaled to 42 of the setMax(100) range.
                mExtractDialog.setProgress((int) (progress * 100));
            }

            @Override
            public void handlerFailed(CodeException e) {
                super.handlerFailed(e);
                mExtractDialog.dismiss();
            }
        });
    }

    private boolean isSignedLikeThisApp(File apk){
        // Rejects the archive if it cannot be parsed, has no signatures, or names another package.
        // Otherwise it compares the archive's signature set with the installed app's signature
        // set. Only equal sets pass, so order is ignored but any extra or missing certificate
        // fails, and a lookup failure returns false.
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if(archive == null || archive.signatures == null || archive.signatures.length == 0
                || !TextUtils.equals(archive.packageName, getPackageName())){
            return false;
        }
        try{
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if(own.signatures == null) return false;
            return new HashSet<Signature>(Arrays.asList(own.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        }catch(PackageManager.NameNotFoundException e){
            return false;
        }
    }
}
