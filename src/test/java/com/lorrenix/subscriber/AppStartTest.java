package com.lorrenix.subscriber;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lorrenix.subscriber.activities.LoginActivity;
import com.lorrenix.subscriber.activities.SplashScreenActivity;

import org.junit.Test;

/**
 * The app's start, as the README's start command runs it: SuperApp from the manifest, then the
 * LAUNCHER activity; prints the screen reached and writes its screenshot.
 */
public class AppStartTest extends AppTest {

    @Test
    public void startLoggedOutReachesLogin() throws Exception {
        Activity splash = launch();
        assertEquals(SplashScreenActivity.class, splash.getClass());
        Activity screen = follow();
        System.out.println("Screen reached: " + screen.getClass().getSimpleName()
                + " (screenshot " + screenshot(screen, "start").getPath() + ")");
        assertEquals(LoginActivity.class, screen.getClass());
    }
}
