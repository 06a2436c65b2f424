package com.jalribex.bxt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import com.jalribex.bxt.util.Const;

import careserver.CareServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Runs the care server stand-in on a free loopback port and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected CareServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = CareServer.start(0, new File("stubs/server"));
        Const.SERVER_HOST = server.getBase();
        app = RuntimeEnvironment.getApplication();
        AppStartTest.bindBltService();
        ActivityCollector.NEED_WELCOME = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds: the app's requests answer on their own threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.call());
    }

    /** Logs in from LoginActivity as the seeded resident (user 7). */
    protected LoginActivity login(String phone, String password) throws Exception {
        final ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) c.get().findViewById(R.id.editUser)).setText(phone);
        ((EditText) c.get().findViewById(R.id.editPassword)).setText(password);
        c.get().findViewById(R.id.btnLogin).performClick();
        return c.get();
    }

    protected LoginActivity loginResident() throws Exception {
        final LoginActivity login = login("13800000001", "123456");
        waitFor(() -> login.isFinishing());
        return login;
    }
}
