package com.jalribex.bxt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.jalribex.bxt.ScreensTest;
import com.jalribex.bxt.entity.Device;
import com.jalribex.bxt.entity.Fetal;
import com.jalribex.bxt.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Fetal fetal(int recordId, String beginTime, int sync) {
        Fetal f = Utils.makeFetal(7, recordId, "140,150", "10,20", "", beginTime, "", "", "", "", "", "a.wav");
        f.setSync(sync);
        return f;
    }

    @Test
    public void idsComeFromTblsIdAndDevicesAreFoundAgainByNameAndAddress() {
        Device d1 = new Device();
        d1.setUserId(7);
        d1.setName("LCeFM-1");
        d1.setAddress("00:11:22:33:44:55");
        DbHelper.setDevice(context, d1);
        Device d2 = new Device();
        d2.setUserId(7);
        d2.setName("BPM-1");
        d2.setAddress("00:11:22:33:44:66");
        DbHelper.setDevice(context, d2);
        assertEquals(1, d1.getId());
        assertEquals(2, d2.getId());

        Device again = new Device();
        again.setUserId(7);
        again.setName("LCeFM-1");
        again.setAddress("00:11:22:33:44:55");
        DbHelper.setDevice(context, again);
        assertEquals(1, again.getId());
        assertEquals(2, DbHelper.findDevicesByUserId(context, 7).size());
    }

    @Test
    public void setUserKeepsSavedDeviceAddressesWhenTheNewOnesAreEmpty() {
        User user = ScreensTest.makeUser(context, 7);
        user.setFetalAddress("00:11:22:33:44:55");
        user.setBpmAddress("00:11:22:33:44:66");
        DbHelper.setUser(context, user);

        User fromServer = ScreensTest.makeUser(context, 7);
        fromServer.setName("王芳芳");
        DbHelper.setUser(context, fromServer);

        User saved = DbHelper.getUserById(context, 7);
        assertEquals("王芳芳", saved.getName());
        assertEquals("00:11:22:33:44:55", saved.getFetalAddress());
        assertEquals("00:11:22:33:44:66", saved.getBpmAddress());
    }

    @Test
    public void fetalIsUpdatedByRecordIdAndCountedOnlyWhenSynced() {
        Fetal local = fetal(0, "2026-12-01 10:00:00", 1);
        DbHelper.setFetal(context, local);
        Fetal server = fetal(55, "2026-12-02 10:00:00", 2);
        DbHelper.setFetal(context, server, true);
        Fetal again = fetal(55, "2026-12-02 10:00:00", 2);
        again.setAdvice("继续观察");
        DbHelper.setFetal(context, again, true);

        assertEquals(server.getId(), again.getId());
        assertEquals("继续观察", DbHelper.getFetalById(context, server.getId()).getAdvice());
        assertEquals(55, DbHelper.getFetalRecentByUserId(context, 7).getRecordId());
        assertEquals(1, DbHelper.getRecordCntByUserId(context, "Fetal", 7));
        assertEquals(Arrays.asList(local.getId()), DbHelper.findIdsBySync(context, "Fetal", 1));
    }

    @Test
    public void lastIdsAreReadPerTableForTheUser() {
        SqlUtils.set(context, "insert into LastID(recordId,name,userId) values(?,?,?)", new Object[] { 12, "Nib7", 7 });
        SqlUtils.set(context, "insert into LastID(recordId,name,userId) values(?,?,?)", new Object[] { 30, "Fetal7", 7 });
        assertEquals(12, DbHelper.getRecordId(context, "Nib", 7));
        assertEquals(0, DbHelper.getRecordId(context, "Glu", 7));
        Hashtable<String, Integer> ids = DbHelper.findRecordIds(context, 7);
        assertEquals(Integer.valueOf(30), ids.get("fetal"));
        assertEquals(2, ids.size());
        assertNull(DbHelper.getUserById(context, 8));
    }
}
