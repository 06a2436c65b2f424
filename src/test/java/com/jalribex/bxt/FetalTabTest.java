/*
 * Covers the fetal tab on the main screen: how a sync reflects the user's rental state and gates
 * the connect button, and how a record measured on the phone is uploaded and later shows the
 * doctor's advice. localRecord is the shared fixture, also used by other test classes, that stores
 * a device and an un-uploaded record with a small wave file for user 7. The test server's
 * setRental, setApp and advise calls change what the next sync downloads, so each step clicks the
 * measure tab again before waiting on the screen.
 */
package com.jalribex.bxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalribex.bxt.chart.RecordFhrAdviceActivity;
import com.jalribex.bxt.entity.Device;
import com.jalribex.bxt.entity.Fetal;
import com.jalribex.bxt.util.Const;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class FetalTabTest extends ServerTest {
    /** A record measured on this phone and not yet uploaded, with its wave file. */
    static Fetal localRecord(android.content.Context context, int hoursAgo) throws Exception {
        // Sync 1 marks the record as not yet uploaded; an upload moves it to 2, as other tests
        // assert. The four FHR samples average (140 + 142 + 150 + 148) / 4 = 145, which tests read
        // back from the screens. The audio name depends only on hoursAgo, so two calls with the
        // same hoursAgo write to the same file.
        Device device = new Device();
        device.setUserId(7);
        device.setName(Const.DEVICE_LUCKCOME + "-01");
        device.setAddress("00:11:22:33:44:55");
        DbHelper.setDevice(context, device);
        Fetal fetal = Utils.makeFetal(7, 0, "140,142,150,148", "10,12,20,15", "2",
                Utils.formatDateTime(Utils.addHours(Utils.Now(), -hoursAgo)), "", "", "", "", "", "rec" + hoursAgo + ".wav");
        fetal.setSync(1);
        // Reads the id that setDevice gave the device just stored, so the record points at that
        // row.
        fetal.setDeviceId(device.getId());
        DbHelper.setFetal(context, fetal);
        Files.write(new File(Const.FILE_DIR, fetal.getAudio()).toPath(), new byte[] { 'R', 'I', 'F', 'F', 1, 2, 3 });
        return fetal;
    }

    @Test
    public void syncShowsRentalStateAndGatesConnecting() throws Exception {
        // Bluetooth is switched on so that the connect button's state depends on the rental alone.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = mainLoggedIn();
        // With no rental on the server, the sync shows the expiry status and leaves connecting
        // disabled.
        waitFor(() -> main.findViewById(R.id.divStatusExpire).getVisibility() == View.VISIBLE);
        assertFalse(main.findViewById(R.id.btnConnectDevice).isEnabled());
        // The sync writes the not-rented state text onto the local user row.
        assertEquals("未租赁", DbHelper.getUserById(app, 7).getDeviceState());

        server.setRental(7, "FM-0001", 1, 10, Utils.formatDate(Utils.addDays(Utils.Now(), 30)));
        // A newer app version on the server makes the next sync offer an update dialog first.
        server.setApp("9.0.0", server.getBase() + "/files/app.apk");
        main.findViewById(R.id.divNavItemMeasure).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && alertText().contains("有新版本9.0.0"));
        // Declining the update lets the sync go on and apply the rental.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> main.findViewById(R.id.divStatusNoData).getVisibility() == View.VISIBLE);
        assertTrue(main.findViewById(R.id.btnConnectDevice).isEnabled());
        // The rental's ten uses and its serial are now on the local user row.
        assertEquals(10, DbHelper.getUserById(app, 7).getRemainTimes());
        assertEquals("FM-0001", DbHelper.getUserById(app, 7).getDeviceSn());
    }

    @Test
    public void lastRecordIsUploadedAndTheDoctorsAdviceShown() throws Exception {
        server.setRental(7, "FM-0001", 1, 10, Utils.formatDate(Utils.addDays(Utils.Now(), 30)));
        MainActivity main = mainLoggedIn();
        Fetal fetal = localRecord(app, 1);
        main.findViewById(R.id.divNavItemMeasure).performClick();
        // The has-data view appears because localRecord stored an un-uploaded record from one hour
        // ago.
        waitFor(() -> main.findViewById(R.id.divStatusHasData).getVisibility() == View.VISIBLE);
        // 145 is the mean of the record's four samples.
        assertEquals("145", text(main, R.id.tvFhrAvg));
        assertEquals("未上传报告", text(main, R.id.tvReportStatus));

        main.findViewById(R.id.btnDataUpload).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        // The upload writes the server's record id back to the local row, and the server's list
        // must carry the same id.
        int recordId = DbHelper.getFetalById(app, fetal.getId()).getRecordId();
        assertEquals(recordId, server.list("beatdata").get(0).getInt("recordid"));
        assertEquals("已上传报告", text(main, R.id.tvReportStatus));
        // The upload spends one of the ten uses.
        assertEquals(9, server.user(7).getInt("leavenum"));

        // before the doctor's advice, the advice screen shows the record without an advice time
        final RecordFhrAdviceActivity pending = Robolectric.buildActivity(RecordFhrAdviceActivity.class,
                new Intent(app, RecordFhrAdviceActivity.class).putExtra("fetal", DbHelper.getFetalById(app, fetal.getId())))
                .setup().get();
        waitFor(() -> text(pending, R.id.tvUserName).length() > 0);
        // With no advice yet, the advice time is blank.
        assertEquals("", text(pending, R.id.tvAdviceTime));

        // Adds advice text and a result line whose first field, 150, is what the advice screen
        // later shows as its FHR value.
        server.advise(recordId, "胎心正常，继续观察", "150,10,3,2,0,5,20,1@2,2,2,2,2");
        // Clicking the tab again re-syncs and picks up the new advice.
        main.findViewById(R.id.divNavItemMeasure).performClick();
        waitFor(() -> main.findViewById(R.id.divAdviceInfo).getVisibility() == View.VISIBLE);
        assertEquals("胎心正常，继续观察", text(main, R.id.tvAdvice));
        assertEquals("李医生", text(main, R.id.tvDoctor));

        // Tapping the advice panel starts the advice screen for this record; the recorded intent
        // is then built into an activity.
        main.findViewById(R.id.divAdviceInfo).performClick();
        Intent advice = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordFhrAdviceActivity.class.getName(), advice.getComponent().getClassName());
        RecordFhrAdviceActivity a = Robolectric.buildActivity(RecordFhrAdviceActivity.class, advice).setup().get();
        assertEquals("胎心正常，继续观察", ((TextView) a.findViewById(R.id.tvAdvice)).getText().toString());
        assertEquals("150", ((TextView) a.findViewById(R.id.tvFhrVal)).getText().toString());
    }
}
