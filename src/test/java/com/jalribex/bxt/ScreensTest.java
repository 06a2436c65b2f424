/*
 * Smoke-tests the app's screens while the ServerTest server is running. One test seeds a user, a
 * fetal record, an ECG and a urine record. It then builds an intent with the right extras for
 * every screen, takes each screen through its whole life, and fails on any exception logged along
 * the way. The other test feeds a failed load into the reading tab's WebViewClient and checks the
 * error page that comes back.
 */
package com.jalribex.bxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalribex.bxt.chart.ChartActivity;
import com.jalribex.bxt.chart.EcgChartActivity;
import com.jalribex.bxt.chart.EcgListActivity;
import com.jalribex.bxt.chart.RecordActivity;
import com.jalribex.bxt.chart.RecordFhrActivity;
import com.jalribex.bxt.chart.RecordFhrAdviceActivity;
import com.jalribex.bxt.chart.RecordLastActivity;
import com.jalribex.bxt.chart.RecordList2Activity;
import com.jalribex.bxt.chart.RecordListActivity;
import com.jalribex.bxt.chart.UrineActivity;
import com.jalribex.bxt.chart.UrineListActivity;
import com.jalribex.bxt.entity.Ecg;
import com.jalribex.bxt.entity.Fetal;
import com.jalribex.bxt.entity.Urine;
import com.jalribex.bxt.entity.User;
import com.jalribex.bxt.measure.MeasureBioNibActivity;
import com.jalribex.bxt.measure.MeasureFhrActivity;
import com.jalribex.bxt.measure.MeasureStartDeviceActivity;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class ScreensTest extends ServerTest {
    /**
     * Saves a user with the given id to the local database and stores that id under userId in the
     * default shared preferences. The expected date is 60 days from now, so it lies in the future
     * on any day the test runs.
     */
    public static User makeUser(Context context, int id) {
        User user = new User();
        user.setId(id);
        user.setName("王芳");
        user.setPhone("13800000001");
        user.setSex("女");
        user.setBirthday("1995-03-08");
        user.setExpectDate(Utils.formatDate(Utils.addDays(Utils.Now(), 60)));
        user.setHealthLevel("普通");
        user.setDeviceState("未租赁");
        user.setDeviceSn("");
        user.setExpireDate("");
        DbHelper.setUser(context, user);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("userId", id).commit();
        return user;
    }

    /**
     * Only Integer and Serializable values are added. Anything else, including null, leaves the
     * intent with no extra, so the same helper also builds plain intents.
     */
    private static Intent intent(Context context, Class<? extends Activity> cls, String key, Object value) {
        Intent intent = new Intent(context, cls);
        if (value instanceof Integer) {
            intent.putExtra(key, (Integer) value);
        } else if (value instanceof java.io.Serializable) {
            intent.putExtra(key, (java.io.Serializable) value);
        }
        return intent;
    }

    @Test
    public void everyScreenOpensWithItsExtrasAndLogsNoException() throws Exception {
        Context context = app;
        User user = makeUser(context, 7);
        // This fetal record is saved and is also passed whole as the extra of the two fetal record
        // screens.
        Fetal fetal = Utils.makeFetal(7, 0, "140,141", "10,12", "1", "2026-12-01 10:00:00", "李医生", "市妇幼", "", "一切正常", "2026-12-01 12:00:00", "1.wav");
        fetal.setSync(1);
        DbHelper.setFetal(context, fetal);
        Ecg ecg = new Ecg();
        ecg.setUserId(7);
        ecg.setBeginTime("2026-12-01 10:00:00");
        ecg.setEndTime("2026-12-01 10:01:00");
        ecg.setResultDesc("正常");
        // The ECG and the urine record are saved first, so their ids exist for the chart and
        // detail intents built below.
        DbHelper.setEcg(context, ecg);
        Urine urine = new Urine();
        urine.setUserId(7);
        urine.setTime("2026-12-01 10:00:00");
        DbHelper.setUrine(context, urine);

        List<Intent> intents = new ArrayList<Intent>();
        intents.add(intent(context, LoginActivity.class, null, null));
        intents.add(intent(context, LoginHelpActivity.class, null, null));
        intents.add(intent(context, UserEditActivity.class, "userId", 7));
        // Index 2 is the UserEditActivity intent, so adding or moving earlier entries would put
        // the user extra on the wrong screen.
        intents.get(2).putExtra("user", user);
        intents.add(intent(context, ModifyPassActivity.class, "userId", 7));
        intents.add(intent(context, FamilyActivity.class, "userId", 7));
        intents.add(intent(context, FamilyEditActivity.class, "userId", 7));
        intents.add(intent(context, FeedbackActivity.class, null, null));
        intents.add(intent(context, DeviceStateActivity.class, null, null));
        intents.add(intent(context, DeviceSnActivity.class, null, null));
        intents.add(intent(context, AboutActivity.class, null, null));
        Intent web = intent(context, WebActivity.class, null, null);
        // A blank page as webUrl gives the web screen nothing to fetch from the network.
        web.putExtra("webUrl", "about:blank").putExtra("title", "常见问题").putExtra("prefKey", "faqUrl");
        intents.add(web);
        intents.add(intent(context, RecordActivity.class, "userId", 7));
        Intent chart = intent(context, ChartActivity.class, "userId", 7).putExtra("chartId", R.id.btnRecordNib);
        intents.add(chart);
        intents.add(intent(context, EcgListActivity.class, "userId", 7));
        intents.add(intent(context, EcgChartActivity.class, "ecgId", ecg.getId()));
        intents.add(intent(context, UrineListActivity.class, "userId", 7));
        intents.add(intent(context, UrineActivity.class, "urineId", urine.getId()));
        intents.add(intent(context, RecordLastActivity.class, "userId", 7));
        intents.add(intent(context, RecordListActivity.class, null, null));
        intents.add(intent(context, RecordList2Activity.class, "userId", 7));
        intents.add(intent(context, RecordFhrActivity.class, "fetal", fetal));
        intents.add(intent(context, RecordFhrAdviceActivity.class, "fetal", fetal));
        intents.add(intent(context, MeasureStartDeviceActivity.class, "userId", 7));
        intents.add(intent(context, MeasureBioNibActivity.class, "userId", 7));
        intents.add(intent(context, MeasureFhrActivity.class, "userId", 7).putExtra("deviceId", 1));

        for (Intent i : intents) {
            // Clearing the log before each screen keeps one screen's log items from being blamed
            // on the next.
            ShadowLog.clear();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(i), i).setup();
            // The real sleep lets threads started during setup finish, and the single waitFor
            // round then idles the main looper so their posted callbacks run before teardown.
            Thread.sleep(200);
            waitFor(() -> true);
            // Pause, stop and destroy run each screen's teardown code under the same log check.
            c.pause().stop().destroy();
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                // Any logged throwable fails the test, and the failure text names the screen's
                // short class name and the log message.
                assertEquals(i.getComponent().getShortClassName() + ": " + item.msg, null, item.throwable);
            }
        }
    }

    @Test
    public void readingTabShowsTheErrorPageAfterAFailedLoad() throws Exception {
        // No login here: the reading tab is opened on a fresh main screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.divNavItemRss).performClick();
        WebView web = (WebView) main.findViewById(R.id.webViewRss);
        String url = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Reporting a host lookup failure for the loaded URL makes the client load its error page
        // as data instead.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", url);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("加载失败"));
        // The finished callback that follows an error must still leave the web view visible.
        client.onPageFinished(web, url);
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent i) {
        try {
            return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
