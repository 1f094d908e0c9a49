/*
 * Calls FileUtil's declared init(Context) on the FileUtil singleton through reflection, with
 * setAccessible so the call works whatever that method's visibility; release does nothing.
 */
package yzy.cc.base;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

import yzy.cc.util.FileUtil;

public class AppDispatcher {


    public static void init(Context context, boolean debug) {
        try {
            Method method_fil = FileUtil.class.getDeclaredMethod("init", new Class[]{Context.class});
            method_fil.setAccessible(true);
            method_fil.invoke(FileUtil.getInstance(), new Object[]{context});
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AppDispatcher", "AppDispatcher init error " + e.getMessage());
        }
    }

    public static void release() {
    }
}
