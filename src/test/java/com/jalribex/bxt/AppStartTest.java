/*
 * Robolectric test that launching the app shows the splash and then MainActivity with the
 * logged-out view. It also provides a helper that makes bindService to BltService succeed.
 */
package com.jalribex.bxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.jalribex.bxt.util.BltService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * What Android does for bindService: BltService runs and hands out its binder.
     */
    public static void bindBltService() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the binder of a service instance set up through its lifecycle, so any later
        // bindService for this component receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BltService.class),
                Robolectric.setupService(BltService.class).onBind(null));
    }

    @Test
    public void launcherShowsSplashThenMainWithLoggedOutTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        bindBltService();
        // Forces the splash path whatever state earlier tests left behind.
        ActivityCollector.NEED_WELCOME = true;
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        Intent next = null;
        // Polls up to 50 times with 100 ms sleeps, about 5 s in all, running main-looper work each
        // time. If nothing starts, next stays null and the assertion below throws.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(welcome).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs posted work so that the tab views reach their final visibility.
        shadowOf(Looper.getMainLooper()).idle();
        // With no saved user, the not-logged-in panel shows and the measuring panel is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.divNotLogin).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.divMeasure).getVisibility());
        assertEquals("胎心监测", main.getTitle().toString());
    }
}
