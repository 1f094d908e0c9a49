/*
 * Splash screen that waits two seconds, then routes to the step counter, the login screen or the
 * main screen and closes itself. The step status is read at creation, while the cached login user
 * is checked when the delay ends.
 */
package yzy.cc.main;

import android.os.Bundle;
import android.os.Handler;

import yzy.cc.base.SectActivity;
import yzy.cc.main.my.LoginActivity;
import yzy.cc.main.stepcounter.StepCounterActivity;
import yzy.cc.util.StepCacheHelper;

public class StartActivity extends SectActivity {
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here, so a change in step status during the wait is not seen.
        final int stepStatus = StepCacheHelper.getStepStatus(this);
        // A launch into a task that already has screens closes this copy at once instead of
        // running the routing again.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        setStatusBarTranslucent();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Any non-zero step status takes priority over the login check.
                if (stepStatus != 0) {
                    startActivity(StepCounterActivity.class);
                }else {
                    if (getLoginUser() == null) {
                        startActivity(LoginActivity.class);
                    }else {
                        startActivity(MainActivity.class);
                        getLoginUser();
                    }
                }
                // Finishing removes the splash, so Back does not return to it.
                finish();
            }
        },2000);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash early cancels the delayed start of the next screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public int getLayoutResID() {
        return R.layout.act_start;
    }
}
