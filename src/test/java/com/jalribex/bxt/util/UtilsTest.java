package com.jalribex.bxt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalribex.bxt.entity.Fetal;
import com.jalribex.bxt.entity.Urine;
import com.jalribex.bxt.entity.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void pregnancyWeeksAndRemainingDays() {
        // an expected date 280 days after the period start: 17 days in is "2周+3天"
        assertEquals("2周+3天", Utils.toWeekAndDay(Utils.toDate("2026-01-01"), Utils.toDate("2026-01-18"), true));
        assertEquals("2周", Utils.toWeekAndDay(Utils.toDate("2026-01-01"), Utils.toDate("2026-01-15"), true));
        assertEquals("3周", Utils.toWeekAndDay(Utils.toDate("2026-01-01"), Utils.toDate("2026-01-18"), false));
        assertEquals("", Utils.toWeekAndDay(Utils.toDate("2026-01-18"), Utils.toDate("2026-01-01"), true));

        assertEquals(0, Utils.calcRemainDays(""));
        assertEquals(0, Utils.calcRemainDays("2020-01-01"));
        int days = Utils.calcRemainDays(Utils.formatDate(Utils.addDays(Utils.Now(), 11)));
        assertTrue(days == 10 || days == 11);
    }

    @Test
    public void makeFetalAveragesEqualSeriesOf250MsSamples() {
        Fetal f = Utils.makeFetal(3, 9, "140,150,160", "10,20,30", "1,2", "2026-12-01 10:00:00", "李医生", "市妇幼",
                "8分", "正常", "2026-12-01 12:00:00", "a.wav");
        assertEquals(150, f.getFhrAvg());
        assertEquals(20, f.getTocoAvg());
        assertEquals(750, f.getDuration());
        assertEquals(2, f.getFmCnt());
        assertEquals("2026-12-01 10:00:00", f.getEndTime());
        assertEquals("8分", f.getDesc());
        assertEquals(2, f.getSync());

        Fetal uneven = Utils.makeFetal(3, 9, "140,150", "10", "", "2026-12-01 10:00:00", "", "", "", "", "", "");
        assertEquals(0, uneven.getDuration());
        assertEquals(0, uneven.getFhrAvg());
    }

    @Test
    public void urineDescriptionsAndVerdict() {
        assertEquals("阴性(-)", Utils.toUrineDesc("leu", 0));
        assertEquals("大量(+3)\r\n500", Utils.toUrineDesc("LEU", 9));
        assertEquals("阳性(+)", Utils.toUrineDesc("NIT", 1));
        assertEquals("", Utils.toUrineDesc("XYZ", 1));
        Urine urine = new Urine();
        assertTrue(Utils.isUrineOk(urine));
        urine.setSg(1);
        assertFalse(Utils.isUrineOk(urine));
    }

    @Test
    public void bmiAndItsLevels() {
        assertEquals(225, Utils.calcUserBmi(650, 170));
        assertEquals(0, Utils.getBmiLevel(184));
        assertEquals(1, Utils.getBmiLevel(185));
        assertEquals(2, Utils.getBmiLevel(240));
        assertEquals(3, Utils.getBmiLevel(280));
        assertEquals("标准", Utils.getBmiLevelDesc(225));
    }

    @Test
    public void hexConversionsAndChecksum() {
        assertEquals("FF", Utils.intToHexString(-1, false));
        assertEquals("0x05", Utils.intToHexString(5, true));
        assertEquals("0A1B", Utils.bytesToHexString(new byte[] { 0x0A, 0x1B, 0x2C }, 2));
        assertEquals("0a1b", Utils.bytesToHexString(new byte[] { 0x0A, 0x1B }));
        assertEquals(1, Utils.hexStringToBytes("0A1").length);
        assertEquals("0x0A 0x1B", Utils.hexStringFill("0A1B"));
        assertEquals("0x02", Utils.calcCheckSum("0x01 0xFF 0x02"));
        assertNull(Utils.calcCheckSum(""));
        assertEquals((short) 0x3412, Utils.BigEndian2LittleEndian16((short) 0x1234));
        assertEquals(0x78563412, Utils.BigEndian2LittleEndian32(0x12345678));
    }

    @Test
    public void serverAnswersAndUsers() throws Exception {
        HttpResult empty = Utils.isSuccess("");
        assertFalse(empty.success);
        assertNull(empty.obj);
        HttpResult failed = Utils.isSuccess("{\"success\":false,\"error_msg\":\"密码错误\"}");
        assertFalse(failed.success);
        assertEquals("\r\n密码错误", failed.msg);

        JSONObject ui = new JSONObject("{\"groupid\":1,\"userid\":7,\"username\":\"王芳\",\"phone\":\"13800000001\","
                + "\"sextype\":\"女\",\"birthday\":\"1995-03-08\",\"poscode\":\"\",\"headiconurl\":\"\",\"docid\":2,"
                + "\"areaid\":1,\"memnum\":1,\"yuchanqi\":\"2027-03-01\",\"yunfulevel\":\"3\",\"uheight\":160}");
        User user = Utils.uiToUser(ui, 0);
        assertEquals(7, user.getId());
        assertEquals("居民", user.getGroupName());
        assertEquals("高危", user.getHealthLevel());
        assertEquals("2027-03-01", user.getExpectDate());
        assertEquals(160, user.getHeight());
        assertEquals(0, user.getWeight());
        ui.put("groupid", 0).remove("yunfulevel");
        assertEquals("医生", Utils.uiToUser(ui, 0).getGroupName());
        assertEquals("普通", Utils.uiToUser(ui, 0).getHealthLevel());
        ui.put("groupid", 5);
        assertEquals("家庭成员", Utils.uiToUser(ui, 7).getGroupName());
    }
}
