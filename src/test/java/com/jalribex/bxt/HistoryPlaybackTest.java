/*
 * Covers the history list and the playback screen for fetal records. serverRecord builds a record,
 * uploads it and then removes the local row and wave file, leaving it only on the server. The list
 * must show local and server records in separate views, upload and delete from its rows, and still
 * list local rows when the server is stopped. The playback tests give Robolectric's media player a
 * duration for the sound's path, then check that the seek bar has one step per gap between samples
 * and moves the drawing and the sound in proportion.
 */
package com.jalribex.bxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalribex.bxt.chart.RecordFhrActivity;
import com.jalribex.bxt.chart.RecordList2Activity;
import com.jalribex.bxt.entity.Fetal;
import com.jalribex.bxt.util.Const;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.SqlUtils;
import com.jalribex.bxt.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;

/**
 * Only the surface shadow is needed, because no monitor takes part in playback.
 */
@Config(shadows = FetalMeasureTest.ShadowScreenSurfaceView.class)
public class HistoryPlaybackTest extends ServerTest {
    /** A record uploaded from another phone: on the server only. */
    private int serverRecord() throws Exception {
        // Three hours ago, so its wave name differs from those of the records the tests add later
        // at one, two and four hours.
        final Fetal fetal = FetalTabTest.localRecord(app, 3);
        DbHelper.uploadFetal(app, "", fetal.getId(), null);
        waitFor(() -> server.list("beatdata").size() == 1);
        // Deleting every Fetal row and the wave file leaves the server's copy as the only one.
        SqlUtils.set(app, "delete from Fetal", new Object[0]);
        new File(Const.FILE_DIR, fetal.getAudio()).delete();
        return server.list("beatdata").get(0).getInt("recordid");
    }

    @Test
    public void historyListsLocalAndServerRecordsDeletesAndUploads() throws Exception {
        mainLoggedIn();
        serverRecord();
        Fetal local = FetalTabTest.localRecord(app, 2);
        RecordList2Activity a = Robolectric.buildActivity(RecordList2Activity.class).setup().get();
        final ListView lv = (ListView) a.findViewById(R.id.lvRecord);
        // The default view lists only the local, un-uploaded record.
        waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals(local.getId(), ((Fetal) lv.getAdapter().getItem(0)).getId());
        a.findViewById(R.id.btnViewRemote).performClick();
        // Rows in the server view are held as uploaded.
        assertEquals(2, ((Fetal) lv.getAdapter().getItem(0)).getSync());
        // A row view is built directly to read its status text and its delete icon, which is
        // hidden for server rows.
        View serverRow = lv.getAdapter().getView(0, null, lv);
        assertEquals("待判读", ((TextView) serverRow.findViewById(R.id.tvDataStatus)).getText().toString());
        assertEquals(View.GONE, serverRow.findViewById(R.id.ivDelete).getVisibility());
        a.findViewById(R.id.btnViewLocal).performClick();

        // Uploading from the row asks for confirmation first; once uploaded, the row leaves the
        // local view.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btnUpload).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> lv.getAdapter().getCount() == 0);
        assertEquals(2, server.list("beatdata").size());

        // One hour ago, a wave name not used by the two earlier records.
        Fetal another = FetalTabTest.localRecord(app, 1);
        final RecordList2Activity b = Robolectric.buildActivity(RecordList2Activity.class).setup().get();
        final ListView lv2 = (ListView) b.findViewById(R.id.lvRecord);
        waitFor(() -> lv2.getAdapter().getCount() == 1);
        lv2.getAdapter().getView(0, null, lv2).findViewById(R.id.ivDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> lv2.getAdapter().getCount() == 0);
        assertNull(DbHelper.getFetalById(app, another.getId()));
        // Deleting a row also removes its wave file.
        assertFalse(new File(Const.FILE_DIR, another.getAudio()).exists());

        // with the server out of reach, the records on this phone are still listed
        server.stop();
        // Four hours ago gives a new wave name; this is the only local record, since the others
        // were uploaded or deleted.
        FetalTabTest.localRecord(app, 4);
        RecordList2Activity offline = Robolectric.buildActivity(RecordList2Activity.class).setup().get();
        final ListView lv3 = (ListView) offline.findViewById(R.id.lvRecord);
        waitFor(() -> lv3.getAdapter().getCount() == 1);
    }

    @Test
    public void serverRecordDownloadsItsSoundThenPlaysAndSeeks() throws Exception {
        mainLoggedIn();
        int recordId = serverRecord();
        // Downloads user 7's fetal rows from the server into the local database.
        DbHelper.downloadData(app, "", "Fetal", 7, "9", null);
        waitFor(() -> DbHelper.getFetalRecentByUserId(app, 7) != null);
        Fetal fetal = DbHelper.getFetalRecentByUserId(app, 7);
        // The downloaded sound is saved under wave/, named by the record id.
        final File wave = new File(Const.FILE_DIR, "wave/" + recordId + ".wav");
        // The media shadow needs a duration for this path before a player opens it: 1000 ms here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wave.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));

        ActivityController<RecordFhrActivity> c = Robolectric.buildActivity(RecordFhrActivity.class,
                new Intent(app, RecordFhrActivity.class).putExtra("fetal", fetal)).setup();
        // The surface size is reported next, matching the shadow's 360 by 240 canvas.
        final RecordFhrActivity a = c.get();
        ((ShadowSurfaceView.FakeSurfaceHolder) ((SurfaceView) a.findViewById(R.id.svWave)).getHolder())
                .emitSurfaceChanged(0, 360, 240);
        // the form is shown once the record and its sound are in
        waitFor(() -> wave.exists() && a.findViewById(R.id.btnStop).getVisibility() == View.GONE);
        // A record that is already on the server keeps its upload button hidden.
        assertEquals(View.GONE, a.findViewById(R.id.btnUpload).getVisibility());
        assertEquals("待判读", ((TextView) a.findViewById(R.id.tvSyncStatus)).getText().toString());
        // 145 is the mean of the four samples the record was made with.
        assertEquals("145", ((TextView) a.findViewById(R.id.tvFhr)).getText().toString());

        // Snapshot so that the growth check covers only the seek.
        int posts = FetalMeasureTest.ShadowScreenSurfaceView.posts;
        SeekBar seek = (SeekBar) a.findViewById(R.id.seekWave);
        // Four samples leave three steps between them, so the maximum is 3.
        assertEquals(3, seek.getMax());
        // Calls the listener directly, as a user drag would, with fromUser true.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 2, true);
        // With a maximum of 3 and a 1000 ms sound, progress 2 lies about 667 ms in, under one
        // second, shown against a total of 00:01.
        assertEquals("00:00/00:01", ((TextView) a.findViewById(R.id.tvDuration)).getText().toString());
        assertTrue(FetalMeasureTest.ShadowScreenSurfaceView.posts > posts);
        c.destroy(); // stops the playback timer
    }

    @Test
    public void seekingATwentyMinuteRecordMovesItsSoundInProportion() throws Exception {
        mainLoggedIn();
        Fetal fetal = FetalTabTest.localRecord(app, 1);
        // 4801 samples 250 ms apart span 4800 steps, which is 1200 s and matches the 1,200,000 ms
        // sound registered below.
        String samples = String.join(",", Collections.nCopies(4801, "140"));
        fetal.setFhr(samples);
        fetal.setToco(samples);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(Const.FILE_DIR, fetal.getAudio()).getPath()),
                new ShadowMediaPlayer.MediaInfo(1200000, 0));
        ActivityController<RecordFhrActivity> c = Robolectric.buildActivity(RecordFhrActivity.class,
                new Intent(app, RecordFhrActivity.class).putExtra("fetal", fetal)).setup();
        final RecordFhrActivity a = c.get();
        waitFor(() -> a.findViewById(R.id.btnStop).getVisibility() == View.GONE);
        SeekBar seek = (SeekBar) a.findViewById(R.id.seekWave);
        // 2400 is half of the maximum 4800, so the player must move to half of 1,200,000 ms.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 2400, true);
        waitFor(() -> true);
        // The activity's private player is read by its field name to check its position.
        MediaPlayer player = ReflectionHelpers.getField(a, "mediaPlayer");
        assertEquals(600000, player.getCurrentPosition());
        c.destroy(); // stops the playback timer
    }

    @Test
    public void localRecordIsUploadedFromItsScreen() throws Exception {
        mainLoggedIn();
        Fetal fetal = FetalTabTest.localRecord(app, 1);
        ActivityController<RecordFhrActivity> c = Robolectric.buildActivity(RecordFhrActivity.class,
                new Intent(app, RecordFhrActivity.class).putExtra("fetal", fetal)).setup();
        RecordFhrActivity a = c.get();
        waitFor(() -> a.findViewById(R.id.btnStop).getVisibility() == View.GONE);
        // A local record with sync 1 shows its upload button and the not-uploaded status.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnUpload).getVisibility());
        assertEquals("未上传", ((TextView) a.findViewById(R.id.tvSyncStatus)).getText().toString());
        a.findViewById(R.id.btnUpload).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.list("beatdata").size());
        // The upload marks the local row as sync 2.
        assertEquals(2, DbHelper.getFetalById(app, fetal.getId()).getSync());
        // The server's measurement date is the record's begin time in the same date-time format.
        assertEquals(Utils.formatDateTime(Utils.toDateTime(fetal.getBeginTime())),
                server.list("beatdata").get(0).getString("measurementdate"));
        c.destroy(); // stops the playback timer
    }
}
