/*
 * Drives the fetal measuring screen end to end against the test server and a simulated monitor. A
 * rental is set, the main screen connects, and the measuring activity is built from the intent the
 * main screen tried to start. The monitor's sendFhr and sendSound feed frames, and the assertions
 * follow them into the readout, the surface drawing, the recording file, the saved record, the
 * stored sound and the upload that spends one of the rental's uses. The screen's surface is
 * replaced by a shadow whose post counter shows whether drawing happened. A second test checks
 * that recording is refused when the user holds no rental.
 */
package com.jalribex.bxt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.jalribex.bxt.entity.Fetal;
import com.jalribex.bxt.measure.MeasureFhrActivity;
import com.jalribex.bxt.util.Const;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.Utils;

import devices.FetalMonitor;
import devices.ShadowMonitorDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Both shadows must be listed so the activity sees the simulated device and a surface that returns
 * a real canvas.
 */
@Config(shadows = { ShadowMonitorDevice.class, FetalMeasureTest.ShadowScreenSurfaceView.class })
public class FetalMeasureTest extends ServerTest {
    private FetalMonitor monitor;

    /** A surface that hands out a canvas, as a phone's screen does, and counts what is posted. */
    @Implements(SurfaceView.class)
    public static class ShadowScreenSurfaceView extends ShadowSurfaceView {
        /**
         * Static and never reset, so it keeps counting across tests and across classes that use
         * this shadow. Callers read it before feeding frames and only check that it grew.
         */
        static int posts;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                // A fresh 360 by 240 bitmap on every lock, matching the size the tests pass to
                // emitSurfaceChanged, so drawing code has a real canvas to paint on.
                return new Canvas(Bitmap.createBitmap(360, 240, Bitmap.Config.ARGB_8888));
            }

            @Override
            public Canvas lockCanvas(Rect dirty) {
                // The dirty rectangle is ignored, so a partial redraw also gets a whole new
                // canvas.
                return lockCanvas();
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                // Posting only counts; the canvas contents are never inspected.
                posts++;
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** Logs in with a rental, connects the monitor from the fetal tab; the measuring screen. */
    private MeasureFhrActivity connect() throws Exception {
        // User 7 gets a rental with ten uses ending thirty days ahead; the measuring test later
        // sees that count fall to nine after an upload.
        server.setRental(7, "FM-0001", 1, 10, Utils.formatDate(Utils.addDays(Utils.Now(), 30)));
        monitor = new FetalMonitor("00:11:22:33:44:55");
        final MainActivity main = mainLoggedIn();
        waitFor(() -> main.findViewById(R.id.btnConnectDevice).isEnabled());
        main.findViewById(R.id.btnConnectDevice).performClick();
        waitFor(() -> true);
        // Ending discovery lets the main screen start the measuring activity, so the started
        // intent is looked for only after this call.
        monitor.discoveryFinished(app);
        // A one-element array lets the lambda hand the captured intent back out.
        final Intent[] measure = new Intent[1];
        waitFor(() -> (measure[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(MeasureFhrActivity.class.getName(), measure[0].getComponent().getClassName());
        // Connecting stores the monitor's address on the user and creates the device row whose id
        // the intent carries.
        assertEquals("00:11:22:33:44:55", DbHelper.getUserById(app, 7).getFetalAddress());
        assertEquals(measure[0].getIntExtra("deviceId", 0), DbHelper.findDevicesByUserId(app, 7).get(0).getId());
        // Robolectric only records a started intent and does not launch it, so the intent is
        // replayed into a freshly built activity.
        return Robolectric.buildActivity(MeasureFhrActivity.class, measure[0]).setup().get();
    }

    @Test
    public void measuringShowsPlaysRecordsSavesAndUploads() throws Exception {
        final int[] played = new int[1];
        // Adds up the bytes written to every AudioTrack, so played > 0 shows that sound reached
        // playback.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played[0] += data.length);
        // After connecting, the next statement reports a 360 by 240 surface, as a real screen
        // would on layout, matching the canvas the shadow hands out.
        final MeasureFhrActivity a = connect();
        ((ShadowSurfaceView.FakeSurfaceHolder) ((SurfaceView) a.findViewById(R.id.svWave)).getHolder())
                .emitSurfaceChanged(0, 360, 240);
        waitFor(() -> a.findViewById(R.id.btnRecordStart).isEnabled());

        byte[] tone = new byte[200];
        Arrays.fill(tone, (byte) 200);
        // Sent before recording starts: this 170 reading and this tone are shown and played, but
        // the later asserts show they are not stored.
        monitor.sendFhr(170, 20, 3);
        monitor.sendSound(tone);
        waitFor(() -> "170".equals(text(a, R.id.tvFhr)) && played[0] > 0);
        assertEquals(Color.parseColor("#FFB401"), ((TextView) a.findViewById(R.id.tvFhr)).getCurrentTextColor());
        // After a frame whose last argument is 3, the level-3 battery icon is shown and the
        // level-0 icon is hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgBatteryPower3).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.imgBatteryPower0).getVisibility());

        // Cleared here so the final loop sees only the log entries written from recording onward.
        ShadowLog.clear();
        a.findViewById(R.id.btnRecordStart).performClick();
        // The start click must send exactly these bytes to the monitor; they are compared as they
        // stand.
        assertArrayEquals(new byte[] { 0x55, (byte) 0xAA, 10, 0, 10, 1, 0, 0 }, monitor.received());
        // the .fhr file gets 6 bytes for each frame read while recording
        final File[] fhrFile = new File(Const.FILE_DIR).listFiles((dir, name) -> name.endsWith(".fhr"));
        // Snapshot of the shared counter, so the growth check below ignores earlier drawing.
        int posts = ShadowScreenSurfaceView.posts;
        monitor.sendFhr(140, 20, 3);
        monitor.sendSound(tone);
        monitor.sendFhr(140, 20, 3);
        // Two frames while recording at six bytes each give 12 bytes; the tone sent between them
        // does not add to this file.
        waitFor(() -> fhrFile[0].length() == 12);
        assertEquals("140", text(a, R.id.tvFhr));
        assertTrue(ShadowScreenSurfaceView.posts > posts);
        // At 140 the reading takes a different colour from the 170 shown earlier.
        assertEquals(Color.parseColor("#20D17E"), ((TextView) a.findViewById(R.id.tvFhr)).getCurrentTextColor());
        a.findViewById(R.id.btnFetalMovement).performClick();
        assertEquals("1", text(a, R.id.tvFm));
        a.findViewById(R.id.btnRecordStop).performClick();
        // Stopping before the minimum length only shows this toast and keeps recording, so the
        // frames below go on into the same file.
        assertEquals("每次监测不能少于" + Const.MIN_MEASURE_EARLY + "分钟", ShadowToast.getTextOfLatestToast());

        // Starts at 2 because two frames are already recorded; the total reaches MIN_MEASURE_EARLY
        // minutes at four frames a second.
        for (int i = 2; i < Const.MIN_MEASURE_EARLY * 60 * 4; i++) {
            monitor.sendFhr(160, 30, 3);
        }
        final int frames = Const.MIN_MEASURE_EARLY * 60 * 4;
        waitFor(() -> fhrFile[0].length() == frames * 6);
        a.findViewById(R.id.btnRecordStop).performClick();
        Fetal fetal = DbHelper.getFetalRecentByUserId(app, 7);
        // Each frame counts as 250 ms, so four frames make one second.
        assertEquals(frames * 250, fetal.getDuration());
        // Integer mean of two 140 frames and the rest at 160. For example, with 240 frames it is
        // (280 + 160 * 238) / 240 = 159.
        assertEquals((2 * 140 + 160 * (frames - 2)) / frames, fetal.getFhrAvg());
        assertEquals("2", fetal.getFm());
        byte[] wav = Files.readAllBytes(new File(Const.FILE_DIR, fetal.getAudio()).toPath());
        // A 44-byte WAV header plus the single 200-byte tone sent while recording; the tone sent
        // before recording is absent.
        assertEquals(44 + 200, wav.length);
        // In the standard 44-byte WAV header, offset 40 holds the data chunk size, which must
        // equal the 200 recorded bytes.
        assertEquals(200, ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(40));
        assertEquals(frames * 6, new File(Const.FILE_DIR, fetal.getAudio().replace(".wav", ".fhr")).length());

        // The accepted stop leaves a dialog whose positive button uploads the record.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        // The upload spends one use, both locally and on the server, taking 10 down to 9.
        assertEquals(9, DbHelper.getUserById(app, 7).getRemainTimes());
        assertEquals(9, server.user(7).getInt("leavenum"));
        // The uploaded series starts with the two recorded 140 frames; the 170 sent before
        // recording is not in it.
        assertTrue(server.list("beatdata").get(0).getString("fhr").startsWith("140,140,160"));
        // Any log entry that carries a throwable fails the test, with its message as the failure
        // text.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertEquals(item.msg, null, item.throwable);
        }
    }

    @Test
    public void recordingIsRefusedWithoutARentalLeft() throws Exception {
        // No setRental call here, so user 7 has no rental to spend.
        mainLoggedIn();
        // localRecord is used only for the device it stores; the intent supplies userId and
        // deviceId directly instead of going through connect.
        final MeasureFhrActivity a = Robolectric.buildActivity(MeasureFhrActivity.class,
                new Intent(app, MeasureFhrActivity.class).putExtra("userId", 7)
                        .putExtra("deviceId", FetalTabTest.localRecord(app, 1).getDeviceId())).setup().get();
        waitFor(() -> a.findViewById(R.id.btnRecordStart).isEnabled());
        a.findViewById(R.id.btnRecordStart).performClick();
        assertEquals(app.getString(R.string.expired_tips),
                alertText());
        // After the refusal the stop button stays hidden, so no recording began.
        assertEquals(View.GONE, a.findViewById(R.id.btnRecordStop).getVisibility());
    }
}
