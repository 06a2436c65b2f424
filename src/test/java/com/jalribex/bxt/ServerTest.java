/*
 * Base class for the tests that need a server. Before each test it starts a CareServer on port 0
 * from stubs/server, points Const.SERVER_HOST at it and prepares the application; after each test
 * it stops the server. Subclasses share the server and app fields, plus helpers that log in, post
 * requests and wait on asynchronous work. waitFor is how all of them let the app's background
 * requests and delayed messages complete.
 */
package com.jalribex.bxt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.jalribex.bxt.util.Const;
import com.jalribex.bxt.util.HttpUtil;
import com.jalribex.bxt.util.HttpUtilListener;
import com.jalribex.bxt.util.MD5;

import careserver.CareServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the care server stand-in on a free loopback port and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    /**
     * Started anew before each test and stopped after it.
     */
    protected CareServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = CareServer.start(0, new File("stubs/server"));
        // Must be set before any screen is built, so every request the app makes goes to this
        // server.
        Const.SERVER_HOST = server.getBase();
        app = RuntimeEnvironment.getApplication();
        AppStartTest.bindBltService();
        // Set here so it is already in place when the first activity of a test is built.
        ActivityCollector.NEED_WELCOME = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog the app showed. */
    public static String alertText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Lets time pass on the main looper until the condition holds: the app's requests answer on their
     * own threads, and its messages come after their delays.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds, each advancing the main looper by 100 ms and then sleeping 25 ms of
        // real time. That is about 20 s of looper time and 5 s of wall time before one last check
        // fails with "timed out". waitFor(() -> true) returns after a single round, which the
        // tests use to flush pending work once.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.call());
    }

    /** Logs in from LoginActivity as the seeded resident (user 7). */
    protected LoginActivity login(String phone, String password) throws Exception {
        // Returns without waiting; callers wait for the screen to finish or for an alert.
        final ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) c.get().findViewById(R.id.editUser)).setText(phone);
        ((EditText) c.get().findViewById(R.id.editPassword)).setText(password);
        c.get().findViewById(R.id.btnLogin).performClick();
        return c.get();
    }

    /** Posts as another phone of the resident would, through the app's own HttpUtil; the answer. */
    protected JSONObject post(String code, String... keyValues) throws Exception {
        // Every request carries act, code, userid 7 and a token made with MD5 from the resident's
        // phone. Extra arguments are read as key and value pairs, so an odd count throws.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("act", "getdata"));
        params.add(new BasicNameValuePair("code", code));
        params.add(new BasicNameValuePair("userid", "7"));
        params.add(new BasicNameValuePair("token", MD5.encrypt("13800000001")));
        for (int i = 0; i < keyValues.length; i += 2) {
            params.add(new BasicNameValuePair(keyValues[i], keyValues[i + 1]));
        }
        // A one-element array lets the anonymous listener hand the response back to this method.
        final String[] answer = new String[1];
        HttpUtil.doPost(app, "", "", params, new HttpUtilListener() {
            public void onFinish(String response) {
                answer[0] = response;
            }

            public void onError(Exception ex) {
                // An error yields an empty JSON object, so the wait ends and the caller sees no
                // fields instead of a timeout.
                answer[0] = "{}";
            }
        });
        waitFor(() -> answer[0] != null);
        return new JSONObject(answer[0]);
    }

    /** Starts the app's main screen, logs in from its log-in button and hands the result back. */
    protected MainActivity mainLoggedIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One looper round lets the screen's start-up work run before the button is pressed.
        waitFor(() -> true);
        main.findViewById(R.id.btnDoLogin).performClick();
        // The login intent is only captured, never built; the login itself is done by a separate
        // LoginActivity below.
        Intent loginIntent = shadowOf(main).getNextStartedActivity();
        loginResident();
        // Delivering RESULT_OK for the captured intent is what tells main a login happened; the
        // next round lets main handle it.
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null);
        waitFor(() -> true);
        return main;
    }

    protected LoginActivity loginResident() throws Exception {
        // The seeded resident's phone and password; the screen finishing is the sign that the
        // login succeeded.
        final LoginActivity login = login("13800000001", "123456");
        waitFor(() -> login.isFinishing());
        return login;
    }
}
