package com.l1512.frame.enter.lib.callback;

import android.content.Intent;

/**
 * Receives the screen's activity results (see HuiCtxProxy.setLonelyLifeCallback).
 */
public interface LifeCallback {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
