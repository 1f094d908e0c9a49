package stubserver;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command (not a test): starts the stand-in server on loopback, points the
 * app at it, launches the app from the manifest's launcher under Robolectric, lets the splash
 * pass, then prints the screen and its texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void run() throws Exception {
        AppServer server = AppServer.start(Integer.getInteger("port", 0));
        System.setProperty("hui.http.origin", server.origin());
        Activity activity = Host.launch();
        Host.idle(2100);
        Activity next = Host.next();
        if (next != null) activity = next;
        Host.waitFor(() -> false, 1500);
        System.out.println(Host.describe(activity));
        File png = new File("target/screen.png");
        Host.png(activity, png);
        System.out.println("picture: " + png.getAbsolutePath());
        server.stop();
    }
}
