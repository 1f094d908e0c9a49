/*
 * Logs whether the broadcast was boot-completed or user-present, then writes one common log line
 * for every broadcast it receives; it has no other effect.
 */
package yzy.cc.main.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver {
    private static final String BUG = "BootCompletedReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case Intent.ACTION_BOOT_COMPLETED:
                Log.d(BUG, "ACTION_BOOT_COMPLETED...");
            break;

            case Intent.ACTION_USER_PRESENT:
                Log.d(BUG, "ACTION_USER_PRESENT...");
                break;
        }
        Log.d(BUG, "BootCompletedReceiver...");
    }
}
