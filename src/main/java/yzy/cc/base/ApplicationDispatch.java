/*
 * Sets up the framework singletons with a Context in a fixed order: HuiToolCtx, HuiHttp, HuiImage,
 * HuiCache, then ActiveAndroid, and disposes ActiveAndroid on terminate. Each framework init is
 * reached by reflection with setAccessible, so it is called whatever its visibility. A failure in
 * any of the four reflective calls skips the remaining steps and is rethrown unchecked, while an
 * ActiveAndroid failure is only printed.
 */
package yzy.cc.base;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.l1512.frame.enter.HuiCache;
import com.l1512.frame.enter.HuiHttp;
import com.l1512.frame.enter.HuiImage;
import com.l1512.frame.utils.HuiToolCtx;

import java.lang.reflect.Method;

/**
 * 应用调度实现
 */
public class ApplicationDispatch {

    private static ApplicationDispatch instance;

    public void init(Context context) {
        try {
            Method method_base = HuiToolCtx.class.getDeclaredMethod("init", new Class[]{Context.class});
            method_base.setAccessible(true);
            method_base.invoke(HuiToolCtx.getInstance(), new Object[]{context});


            Method method_http = HuiHttp.class.getDeclaredMethod("init", new Class[]{Context.class});
            method_http.setAccessible(true);
            method_http.invoke(HuiHttp.getInstance(), new Object[]{context});

            Method method_image = HuiImage.class.getDeclaredMethod("init", new Class[]{Context.class});
            method_image.setAccessible(true);
            method_image.invoke(HuiImage.getInstance(), new Object[]{context});

            Method method_cache = HuiCache.class.getDeclaredMethod("init", new Class[]{Context.class});
            method_cache.setAccessible(true);
            method_cache.invoke(HuiCache.getInstance(), new Object[]{context});

            // The nested try keeps an ActiveAndroid setup error out of the outer catch, so it
            // never becomes the fatal RuntimeException and startup carries on.
            try {
                ActiveAndroid.initialize(context,true);
            }catch (Exception e){
                e.printStackTrace();
            }
        } catch (Exception e) {
            // The cause is kept, so an exception thrown inside a framework init arrives wrapped in
            // InvocationTargetException under this RuntimeException and stops initialization.
            throw new RuntimeException("ApplicationDispatch 程序初始化失败", e);
        }
    }

    public void onTerminate() {
        ActiveAndroid.dispose();
    }
}
