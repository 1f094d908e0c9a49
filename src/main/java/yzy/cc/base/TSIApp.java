package yzy.cc.base;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import yzy.cc.bean.User;

/**
 * 应用入口：初始化框架与应用组件，缓存当前登录用户
 */
public class TSIApp extends Application {

    /**
     * In-memory copy of the logged-in user; SectActivity keeps it in step with the stored JSON.
     */
    public User user;

    private ApplicationDispatch applicationDispatch;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationDispatch = new ApplicationDispatch();
        applicationDispatch.init(this);
        AppDispatcher.init(this, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    @Override
    public void onTerminate() {
        AppDispatcher.release();
        applicationDispatch.onTerminate();
        super.onTerminate();
    }
}
