package com.l1512.frame.enter.lib.callback;

/**
 * Called when a dialog button is tapped.
 */
public interface DialogCallback {
    void callback();
}
