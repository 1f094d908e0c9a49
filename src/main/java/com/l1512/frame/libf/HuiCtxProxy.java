package com.l1512.frame.libf;

import android.app.Activity;
import android.app.Dialog;

import com.l1512.frame.enter.lib.callback.LifeCallback;
import com.l1512.frame.utils.HuiComments;

/**
 * What the framework keeps per screen: the Activity, its shared progress dialog with the count of
 * requests showing it, the one LifeCallback for activity results, and whether the screen is gone.
 */
public class HuiCtxProxy {
    private Activity context;
    private Dialog daisy;
    private LifeCallback lonelyLifeCallback;
    private boolean release = false;
    public int daisyCount = 0;

    public HuiCtxProxy(Activity context) {
        this.context = context;
    }

    public Activity getContext() {
        return context;
    }

    public Dialog getDaisy() {
        if (daisy == null && !release) {
            daisy = HuiComments.progressDialogCreate(context, "加载中...");
        }
        return daisy;
    }

    public boolean isRelease() {
        return release;
    }

    /**
     * Replaces any earlier one: a screen has a single callback for its results.
     */
    public void setLonelyLifeCallback(LifeCallback lifeCallback) {
        this.lonelyLifeCallback = lifeCallback;
    }

    public LifeCallback getLonelyLifeCallback() {
        return lonelyLifeCallback;
    }

    public void release() {
        release = true;
        if (daisy != null && daisy.isShowing()) daisy.dismiss();
        daisy = null;
        lonelyLifeCallback = null;
        daisyCount = 0;
    }
}
