/*
 * Tests the message tab. A doctor's reply from the server is listed on the left, a sent message
 * appears on the right and on the server, and a send that fails while the server is stopped is
 * first added and then removed locally. A second test checks that the list still fills after User
 * row 2 is deleted from the phone.
 */
package com.jalribex.bxt;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.SqlUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MessagesTest extends ServerTest {
    @Test
    public void doctorMessagesShowLeftSentOnesRightAndAFailedSendIsRemoved() throws Exception {
        // The server holds one reply for user 7 before login, so the first load lists one message.
        server.reply(7, "请按时监测胎心");
        // Turns on the tip overlay that the tab is then expected to show.
        ActivityCollector.NEED_MSG_MASK = true;
        MainActivity main = mainLoggedIn();
        main.findViewById(R.id.divNavItemMsg).performClick();
        final ListView lv = (ListView) main.findViewById(R.id.lvMsgList);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        View doctor = lv.getAdapter().getView(0, null, lv);
        assertEquals(View.VISIBLE, doctor.findViewById(R.id.left_msg_layout).getVisibility());
        assertEquals(View.GONE, doctor.findViewById(R.id.right_msg_layout).getVisibility());
        assertEquals("请按时监测胎心", ((TextView) doctor.findViewById(R.id.left_msg)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgMsgMaskTips).getVisibility());

        ((TextView) main.findViewById(R.id.tvMsgContent)).setText("好的，谢谢医生");
        main.findViewById(R.id.btnMsgSend).performClick();
        waitFor(() -> lv.getAdapter().getCount() == 2);
        View mine = lv.getAdapter().getView(1, null, lv);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.right_msg_layout).getVisibility());
        assertEquals("好的，谢谢医生", ((TextView) mine.findViewById(R.id.right_msg)).getText().toString());
        // The sent text is the second entry in the server's sendmess list, after the reply.
        assertEquals("好的，谢谢医生", server.list("sendmess").get(1).getString("message"));

        server.stop();
        ((TextView) main.findViewById(R.id.tvMsgContent)).setText("在吗");
        main.findViewById(R.id.btnMsgSend).performClick();
        // The message is stored before the send is tried, so three rows exist right after the
        // click.
        assertEquals(3, DbHelper.findAllMsgsByUserId(app, 7).size());
        // Once the send fails, the row is deleted, leaving the two earlier messages.
        waitFor(() -> DbHelper.findAllMsgsByUserId(app, 7).size() == 2);
    }

    @Test
    public void messagesAreListedWhenTheDoctorIsNotOnThisPhone() throws Exception {
        server.reply(7, "请按时监测胎心");
        mainLoggedIn();
        // User row 2 is removed before a fresh main screen is built, so the message list cannot
        // rely on it.
        SqlUtils.set(app, "delete from User where id=?", new Object[] { 2 });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.divNavItemMsg).performClick();
        final ListView lv = (ListView) main.findViewById(R.id.lvMsgList);
        // The adapter may still be unset until the messages load, so it is null-checked before
        // counting.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
    }
}
