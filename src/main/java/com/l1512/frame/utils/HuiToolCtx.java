package com.l1512.frame.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Screen metrics and default preferences from the application context; init is called by
 * reflection from ApplicationDispatch.
 */
public class HuiToolCtx {
    private static final HuiToolCtx instance = new HuiToolCtx();
    private Context context;

    private HuiToolCtx() {
    }

    public static HuiToolCtx getInstance() {
        return instance;
    }

    private void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * dp to px, rounded.
     */
    public int getPxs(float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * px to dp, rounded.
     */
    public int getDps(int px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public SharedPreferences getPrefsDefault() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public SharedPreferences.Editor getEditorDefault() {
        return getPrefsDefault().edit();
    }
}
