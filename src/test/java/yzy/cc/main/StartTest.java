package yzy.cc.main;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import org.junit.Test;

import yzy.cc.AppTest;
import yzy.cc.base.ConsHB;
import yzy.cc.main.my.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void withoutUserTheSplashOpensLogin() {
        Activity next = launchPastSplash();
        assertNotNull(next);
        assertEquals(LoginActivity.class, next.getClass());
    }

    @Test
    public void withStoredUserTheSplashOpensHome() {
        app().getSharedPreferences(ConsHB.PREFS_VAL, Context.MODE_PRIVATE).edit()
                .putString(ConsHB.USERINFO, "{\"id\":7,\"realname\":\"张三\",\"access_token\":\"t-unknown\"}").commit();
        Activity next = launchPastSplash();
        assertEquals(MainActivity.class, next.getClass());
        Fragment shown = ((MainActivity) next).getSupportFragmentManager().findFragmentById(R.id.navigation_container);
        assertTrue(shown instanceof HomeFragment);
    }
}
