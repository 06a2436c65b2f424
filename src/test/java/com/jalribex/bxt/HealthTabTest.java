/*
 * Exercises the health tab's sync against the test server. Local blood pressure, glucose and scale
 * rows with sync 1 are uploaded, server weight and pedometer rows are downloaded, and the tab then
 * shows totals and the latest reading. A refused upload deletes the local row and ends that sync
 * early, so the next click carries on with the rest. Two more tests follow downloaded fetal
 * records into both history lists and check that the device screens show the serial and rental the
 * server returned.
 */
package com.jalribex.bxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalribex.bxt.chart.RecordList2Activity;
import com.jalribex.bxt.chart.RecordListActivity;
import com.jalribex.bxt.entity.Device;
import com.jalribex.bxt.entity.Glu;
import com.jalribex.bxt.entity.Nib;
import com.jalribex.bxt.entity.Scale;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.SqlUtils;
import com.jalribex.bxt.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HealthTabTest extends ServerTest {
    /**
     * Stores a new device row for user 7 and returns it with the id set by setDevice, for the
     * health rows to reference.
     */
    private Device device() {
        Device device = new Device();
        device.setUserId(7);
        device.setName("BPM-01");
        device.setAddress("00:11:22:33:44:66");
        DbHelper.setDevice(app, device);
        return device;
    }

    @Test
    public void healthSyncUploadsDownloadsAndShowsLatestAndTotals() throws Exception {
        final MainActivity main = mainLoggedIn();
        Device device = device();
        Nib nib = new Nib();
        nib.setUserId(7);
        nib.setDeviceId(device.getId());
        nib.setSys(152);
        nib.setDia(95);
        nib.setPulse(88);
        nib.setHrDesc("心率正常");
        // Sync 1 marks a row still to be uploaded; the sync turns it into 2.
        nib.setSync(1);
        String time = Utils.formatDateTime(Utils.addHours(Utils.Now(), -2));
        nib.setBeginTime(time);
        nib.setEndTime(time);
        DbHelper.setNib(app, nib);
        // Server rows are dated a day back, earlier than the local pressure reading from two hours
        // ago, which the tab later shows as the latest value.
        String earlier = Utils.formatDateTime(Utils.addDays(Utils.Now(), -1));
        // post writes straight to the server, as if another phone had uploaded the row.
        assertTrue(post("weightdata", "weight", "56.5", "measurementdate", earlier).getBoolean("success"));
        post("pedometer", "dailywalkinggoal", "8000", "steps", "4200", "calories", "150", "distance", "3.1",
                "exercisetime", "45", "sleepstatus", "0", "exerciseintensitylevel", "0", "meno", "",
                "measurementdate", earlier, "updatetime", earlier);

        main.findViewById(R.id.divNavItemHealth).performClick();
        // The totals tip appears once the sync has run, so it is the signal to wait on before
        // asserting.
        waitFor(() -> text(main, R.id.tvHealthRecordTips).startsWith("共计"));
        // One pressure reading uploaded, plus one weight and one activity downloaded, give the
        // three counts.
        assertEquals("共计监测1次血压，1次体重，1次运动，加油哦！", text(main, R.id.tvHealthRecordTips));
        assertEquals(2, DbHelper.getNibById(app, nib.getId()).getSync());
        assertEquals("152", server.list("bpdata").get(0).getString("sbp"));
        // Weights are kept in tenths, so the server's 56.5 is stored as 565.
        assertEquals(565, DbHelper.findScalesByUserId(app, 7, "", "", false).get(0).getWeight());
        assertEquals(4200, DbHelper.findLastBandActivitiesByUserId(app, 7, 5).get(0).getSteps());

        // The last-data panel is awaited only after a second click, when the first sync's
        // downloads are already stored.
        main.findViewById(R.id.divNavItemHealth).performClick();
        waitFor(() -> main.findViewById(R.id.divLastDataTips).getVisibility() == View.VISIBLE);
        assertEquals(2, DbHelper.findLastDatasByUserId(app, 7).size());
        // The latest value is the pressure reading shown as systolic over diastolic.
        assertEquals("152/95", text(main, R.id.tvLastDataVal));
        assertEquals("1", text(main, R.id.tvHealthStatusVal));
    }

    @Test
    public void healthSyncAfterARefusedUploadRunsThroughNextTime() throws Exception {
        final MainActivity main = mainLoggedIn();
        Device device = device();
        String time = Utils.formatDateTime(Utils.addHours(Utils.Now(), -3));
        // The server receives this row first; the local glucose row below has the same time and
        // type, with 5.6 held as 56 in tenths.
        post("bgdata", "timetype", "1", "glucosevalue", "5.6", "measurementdate", time);
        Glu glu = new Glu();
        glu.setUserId(7);
        glu.setDeviceId(device.getId());
        glu.setType(1);
        glu.setTypeDesc("餐前");
        glu.setGlu(56);
        glu.setResultDesc("正常");
        glu.setTime(time);
        glu.setSync(1);
        DbHelper.setGlu(app, glu);
        Scale scale = new Scale();
        scale.setUserId(7);
        scale.setDeviceId(device.getId());
        // 570 in tenths, which is uploaded as 57.0.
        scale.setWeight(570);
        scale.setTime(Utils.formatDateTime(Utils.addHours(Utils.Now(), -1)));
        scale.setSync(1);
        DbHelper.setScale(app, scale);

        // the server already holds the glucose row: refused, and the sync stops there
        main.findViewById(R.id.divNavItemHealth).performClick();
        // A refused upload deletes the local glucose row instead of retrying it.
        waitFor(() -> DbHelper.getGluById(app, glu.getId()) == null);
        waitFor(() -> true);
        // The scale row comes after the glucose row in this sync, so nothing reached weightdata.
        assertEquals(0, server.list("weightdata").size());

        main.findViewById(R.id.divNavItemHealth).performClick();
        // The next sync starts over and uploads the scale row, moving it to sync 2.
        waitFor(() -> DbHelper.getScaleById(app, scale.getId()).getSync() == 2);
        assertEquals("57.0", server.list("weightdata").get(0).getString("weight"));
        waitFor(() -> text(main, R.id.tvHealthRecordTips).startsWith("共计"));
    }

    @Test
    public void historyIsDownloadedIntoBothLists() throws Exception {
        server.setRental(7, "FM-0001", 1, 10, Utils.formatDate(Utils.addDays(Utils.Now(), 30)));
        mainLoggedIn();
        final int id = FetalTabTest.localRecord(app, 1).getId();
        // Uploads the record directly, without going through a screen.
        DbHelper.uploadFetal(app, "", id, null);
        waitFor(() -> server.list("beatdata").size() == 1);
        // a phone that has not got the record yet
        SqlUtils.set(app, "delete from Fetal", new Object[0]);

        // The grid screen downloads on setup and ends up holding the one server record.
        final RecordListActivity grid = Robolectric.buildActivity(RecordListActivity.class).setup().get();
        waitFor(() -> ((android.widget.GridView) grid.findViewById(R.id.gvRecord)).getAdapter().getCount() == 1);

        RecordList2Activity list = Robolectric.buildActivity(RecordList2Activity.class,
                new Intent(app, RecordList2Activity.class).putExtra("userId", 7)).setup().get();
        final ListView lv = (ListView) list.findViewById(R.id.lvRecord);
        // the list's own download may still be under way: the server view fills once it ends
        waitFor(() -> {
            // The click repeats on every check, so the count is read from a freshly selected
            // remote view each time.
            list.findViewById(R.id.btnViewRemote).performClick();
            return lv.getAdapter().getCount() == 1;
        });
        // The local view stays empty even though the downloaded record is now in the database.
        list.findViewById(R.id.btnViewLocal).performClick();
        assertEquals(0, lv.getAdapter().getCount());
        // The downloaded row's audio is the server's wave address for that record id rather than a
        // local file name.
        assertEquals(server.getBase() + "/wave/" + server.list("beatdata").get(0).getInt("recordid") + ".wav",
                DbHelper.findFetalsByUserId(app, 7, "", "", true).get(0).getAudio());
    }

    @Test
    public void deviceScreensShowWhatTheServerSaid() throws Exception {
        server.setRental(7, "FM-0001", 1, 10, Utils.formatDate(Utils.addDays(Utils.Now(), 30)));
        final MainActivity main = mainLoggedIn();
        // The device screens read the serial from the user row, so the sync must have stored it
        // before they are built.
        waitFor(() -> "FM-0001".equals(DbHelper.getUserById(app, 7).getDeviceSn()));
        DeviceStateActivity state = Robolectric.buildActivity(DeviceStateActivity.class).setup().get();
        assertTrue(text(state, R.id.tvDeviceState).contains("编号为FM-0001的胎心监护仪"));
        assertTrue(text(state, R.id.tvDeviceState).contains("正在您的租赁期中"));
        DeviceSnActivity sn = Robolectric.buildActivity(DeviceSnActivity.class).setup().get();
        assertEquals("胎心监护仪编号：FM-0001", text(sn, R.id.tvDeviceSn));
        main.findViewById(R.id.divNavItemMe).performClick();
        // The me tab shows the rented state and the ten remaining uses.
        assertEquals("租赁中", text(main, R.id.tvDeviceState));
        assertEquals("10次", text(main, R.id.tvAccountRemainTimes));
    }
}
