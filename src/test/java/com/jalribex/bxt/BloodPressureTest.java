/*
 * Robolectric tests of the blood-pressure flow against a simulated BpMonitor: connect, measure,
 * save a Nib row, upload to the test server, speak the result and show it on the health tab. A
 * second test checks grading and a pulse above 127. A third checks the prompt shown when no
 * monitor is found.
 */
package com.jalribex.bxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.jalribex.bxt.entity.Nib;
import com.jalribex.bxt.measure.MeasureBioNibActivity;
import com.jalribex.bxt.measure.MeasureStartDeviceActivity;
import com.jalribex.bxt.util.DbHelper;

import devices.BpMonitor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

public class BloodPressureTest extends ServerTest {
    @Test
    public void measuringFromTheHealthTabSavesUploadsSpeaksAndSyncsAgain() throws Exception {
        // The address, 152, 95 and 88 reappear below as the saved address and as the systolic,
        // diastolic and pulse values shown.
        BpMonitor monitor = new BpMonitor("00:11:22:33:44:66", 152, 95, 88, 40, 80, 120, 160);
        final MainActivity main = mainLoggedIn();
        main.findViewById(R.id.btnMeasureHealth).performClick();
        Intent startIntent = shadowOf(main).getNextStartedActivity();
        MeasureStartDeviceActivity start = Robolectric.buildActivity(MeasureStartDeviceActivity.class, startIntent)
                .setup().get();
        start.findViewById(R.id.btnMeasureStart).performClick();
        Intent nibIntent = shadowOf(start).getNextStartedActivity();
        final MeasureBioNibActivity nib = Robolectric.buildActivity(MeasureBioNibActivity.class, nibIntent)
                .setup().get();
        // search, connect, services, notify
        waitFor(() -> nib.findViewById(R.id.btnMeasure).isEnabled());
        // Connecting stores the found monitor's address on user 7.
        assertEquals("00:11:22:33:44:66", DbHelper.getUserById(app, 7).getBpmAddress());

        nib.findViewById(R.id.btnMeasure).performClick();
        waitFor(() -> "152".equals(text(nib, R.id.tvNibSys)));
        // Pressing measure starts the monitor exactly once.
        assertEquals(1, monitor.getStarts());
        assertEquals("95", text(nib, R.id.tvNibDia));
        assertEquals("88", text(nib, R.id.tvNibPulse));
        Nib saved = DbHelper.findNibsByUserId(app, 7, "", "").get(0);
        assertEquals(4, saved.getGrade());
        assertEquals("轻高", saved.getGradeDesc());
        assertEquals(100, saved.getMap());
        // The upload runs on a background thread, so the test waits until the server has recorded
        // exactly one bpdata entry.
        waitFor(() -> server.list("bpdata").size() == 1);
        assertEquals("152", server.list("bpdata").get(0).getString("sbp"));
        // The spoken text is built from the same three numbers.
        assertEquals("血压测量完成，高压152，低压95，心率88",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertEquals(Activity.RESULT_OK, shadowOf(nib).getResultCode());

        // Results are passed back by hand. The measure screen's OK finishes the start screen, and
        // the start screen's result then makes main refresh its latest value as
        // systolic/diastolic.
        shadowOf(start).receiveResult(nibIntent, Activity.RESULT_OK, null);
        assertTrue(start.isFinishing());
        shadowOf(main).receiveResult(startIntent, shadowOf(start).getResultCode(), null);
        waitFor(() -> "152/95".equals(text(main, R.id.tvLastDataVal)));
    }

    @Test
    public void readingsInDifferentBandsTakeTheHigherAndAFastPulseStaysPositive() throws Exception {
        // The monitor is not kept in a variable: creating it is enough for the search to find it.
        new BpMonitor("00:11:22:33:44:77", 118, 82, 135, 40, 80, 120);
        mainLoggedIn();
        final MeasureBioNibActivity nib = Robolectric.buildActivity(MeasureBioNibActivity.class,
                new Intent(app, MeasureBioNibActivity.class).putExtra("userId", 7)).setup().get();
        waitFor(() -> nib.findViewById(R.id.btnMeasure).isEnabled());
        nib.findViewById(R.id.btnMeasure).performClick();
        waitFor(() -> "118".equals(text(nib, R.id.tvNibSys)));
        // 135 exceeds the 127 maximum of a signed Java byte, so this checks that the pulse is not
        // read back as negative.
        assertEquals("135", text(nib, R.id.tvNibPulse));
        Nib saved = DbHelper.findNibsByUserId(app, 7, "", "").get(0);
        // Per the test name, 118 and 82 fall in different bands, and the saved grade 2 is the
        // higher of the two.
        assertEquals(2, saved.getGrade());
        assertEquals("正常", saved.getGradeDesc());
        assertEquals(135, saved.getPulse());
    }

    @Test
    public void aMonitorNotFoundEndsInTheRetryPrompt() throws Exception {
        // Bluetooth is on but no BpMonitor exists, so the search finds nothing and ends in the
        // retry alert.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mainLoggedIn();
        Robolectric.buildActivity(MeasureBioNibActivity.class,
                new Intent(app, MeasureBioNibActivity.class).putExtra("userId", 7)).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && alertText().equals("没有找到血压仪\r\n\r\n确认血压仪已准备好了吗？"));
    }
}
