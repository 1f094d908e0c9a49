package yzy.cc;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubserver.AppServer;
import stubserver.Host;

/**
 * Base of the tests: the stand-in server runs in the test JVM on a free loopback port and the app
 * is pointed at it; each test starts the app from its launcher through Host.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static AppServer server;

    @Before
    public void startServer() {
        if (server == null) {
            server = AppServer.start(0);
        }
        System.setProperty("hui.http.origin", server.origin());
    }

    @After
    public void endApp() {
        Host.reset();
    }

    /** Launches the app and lets the splash pass: the screen it routes to. */
    protected Activity launchPastSplash() {
        Host.launch();
        Host.idle(2100);
        return Host.next();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types into a field as a user does: the field takes the focus first. */
    protected static void type(Activity activity, int id, String text) {
        TextView field = activity.findViewById(id);
        field.requestFocus();
        // Robolectric keeps Activity.getCurrentFocus in its shadow: a tap on the field sets it.
        org.robolectric.Shadows.shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        Host.idle(0);
    }

    /** Pulls the list down as a user does; waits until the spinner stops. */
    protected static void pullToRefresh(Activity activity) {
        SwipeRefreshLayout refresh = activity.findViewById(yzy.cc.main.R.id.refreshLayout);
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            refresh.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        assertTrue(Host.waitFor(() -> !refresh.isRefreshing(), 5000));
    }

    protected static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
