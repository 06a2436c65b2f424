/*
 * Drives the profile, password, family and feedback screens against the server that ServerTest
 * runs. Each change is checked twice: in the server's copy of the user records and in the app's
 * database through DbHelper. Every test logs in first and builds each next screen from the intent
 * the previous one started. Results go back with receiveResult so the calling screen sees the
 * change. Requests answer on other threads, so each step that talks to the server goes through
 * waitFor before it is asserted.
 */
package com.jalribex.bxt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalribex.bxt.entity.User;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileFamilyTest extends ServerTest {
    /**
     * setText replaces the field's whole text, so repeated calls on one screen never append to
     * what an earlier check typed.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void profileEditIsSavedOnTheServerAndStaysThroughTheNextSync() throws Exception {
        MainActivity main = mainLoggedIn();
        main.findViewById(R.id.divNavItemMe).performClick();
        main.findViewById(R.id.divMenuUserProfile).performClick();
        // The edit screen is built from the intent the profile menu item really started, so it
        // gets exactly the extras the app passed.
        Intent intent = shadowOf(main).getNextStartedActivity();
        final UserEditActivity edit = Robolectric.buildActivity(UserEditActivity.class, intent).setup().get();
        type(edit, R.id.editUserName, "王芳华");
        edit.findViewById(R.id.btnSubmitUser).performClick();
        // The edit screen finishes only after the server has answered, so both copies of the name
        // can be checked only after this wait.
        waitFor(() -> edit.isFinishing());
        assertEquals("王芳华", server.user(7).getString("username"));
        assertEquals("王芳华", DbHelper.getUserById(app, 7).getName());

        // the fetal tab's sync saves MainActivity's user
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // A rental on the server changes user 7's device serial, so waiting for that serial below
        // proves a sync reached the database. The receiveResult above must come first, or main
        // would still hold the old name when that sync saves its user.
        server.setRental(7, "FM-0001", 1, 10, Utils.formatDate(Utils.addDays(Utils.Now(), 30)));
        main.findViewById(R.id.divNavItemMeasure).performClick();
        waitFor(() -> "FM-0001".equals(DbHelper.getUserById(app, 7).getDeviceSn()));
        // The name must still be the edited one after the sync has written the user again.
        assertEquals("王芳华", DbHelper.getUserById(app, 7).getName());
    }

    /**
     * Fills the old, new and confirm fields in that order and submits; the caller reads the alert
     * this raises.
     */
    private void modify(ModifyPassActivity a, String old, String new1, String new2) {
        type(a, R.id.editOldPass, old);
        type(a, R.id.editNewPass1, new1);
        type(a, R.id.editNewPass2, new2);
        a.findViewById(R.id.btnModifyPass).performClick();
    }

    @Test
    public void passwordChangeIsCheckedThenMadeOnTheServer() throws Exception {
        loginResident();
        ModifyPassActivity a = Robolectric.buildActivity(ModifyPassActivity.class,
                new Intent(app, ModifyPassActivity.class).putExtra("userId", 7)).setup().get();
        // Each row fills one more field or breaks one more rule than the row before, so it passes
        // every earlier check and trips the next one. The alerts are asserted straight after the
        // click with no waitFor, so these checks run on the device before any request.
        String[][] checks = { { "", "", "", "原密码不能为空" }, { "123456", "", "", "新密码不能为空" },
                { "123456", "123456", "", "原密码和新密码不能相同" }, { "123456", "12345", "", "密码必须是六位" },
                { "123456", "654321", "", "确认密码不能为空" }, { "123456", "654321", "654320", "新密码和确认密码不一致" } };
        for (String[] c : checks) {
            modify(a, c[0], c[1], c[2]);
            assertEquals(c[3], alertText());
        }
        // A wrong old password passes all the local checks and is refused by the server, so the
        // stored password stays 123456.
        modify(a, "000000", "654321", "654321");
        waitFor(() -> alertText().startsWith("修改密码失败"));
        assertEquals("123456", server.user(7).getString("password"));
        modify(a, "123456", "654321", "654321");
        waitFor(() -> alertText().equals("修改密码成功"));
        assertEquals("654321", server.user(7).getString("password"));
    }

    @Test
    public void familyIsListedAddedEditedAndDeleted() throws Exception {
        loginResident();
        // User 7 has one seeded family member, and it sits at position 0.
        Intent list = new Intent(app, FamilyActivity.class).putExtra("userId", 7);
        FamilyActivity family = Robolectric.buildActivity(FamilyActivity.class, list).setup().get();
        ListView lv = (ListView) family.findViewById(R.id.lvFamily);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("张伟", ((User) lv.getAdapter().getItem(0)).getName());

        // add
        shadowOf(family).clickMenuItem(R.id.action_add_user);
        Intent addIntent = shadowOf(family).getNextStartedActivity();
        final FamilyEditActivity add = Robolectric.buildActivity(FamilyEditActivity.class, addIntent).setup().get();
        type(add, R.id.editUserName, "王小明");
        type(add, R.id.editUserPhone, "13800000009");
        add.findViewById(R.id.btnUserSave).performClick();
        waitFor(() -> add.isFinishing());
        // Delivering the add screen's result is what refreshes the list; without it the count
        // would still be 1.
        shadowOf(family).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertEquals(2, lv.getAdapter().getCount());
        // The new member comes after the seeded one, so position 1 gives the id the server
        // assigned.
        int newId = ((User) lv.getAdapter().getItem(1)).getId();
        assertEquals("王小明", server.user(newId).getString("username"));

        // edit, then the list's row shows the new name
        View row = lv.getAdapter().getView(0, null, lv);
        row.findViewById(R.id.divUserInfo).performClick();
        Intent editIntent = shadowOf(family).getNextStartedActivity();
        final FamilyEditActivity edit = Robolectric.buildActivity(FamilyEditActivity.class, editIntent).setup().get();
        // The edit screen is prefilled from the row it was opened from.
        assertEquals("张伟", ((EditText) edit.findViewById(R.id.editUserName)).getText().toString());
        type(edit, R.id.editUserName, "张伟伟");
        edit.findViewById(R.id.btnUserSave).performClick();
        waitFor(() -> edit.isFinishing());
        // The member at position 0 is user 8, so the rename is checked under that id on the server
        // and locally.
        assertEquals("张伟伟", server.user(8).getString("username"));
        assertEquals("张伟伟", DbHelper.getUserById(app, 8).getName());
        shadowOf(family).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // Passing the old row as convertView rebinds it to the current data, as the ListView would
        // on redraw.
        row = lv.getAdapter().getView(0, row, lv);
        assertEquals("张伟伟", ((TextView) row.findViewById(R.id.tvUserName)).getText().toString());

        // delete, after the confirm, then the row shows the member left
        row.findViewById(R.id.btnUserDel).performClick();
        // The delete button only opens a confirmation; nothing is removed until its positive
        // button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal on the server and removal of the local row can finish at different times, so
        // each gets its own wait.
        waitFor(() -> server.user(8) == null);
        waitFor(() -> DbHelper.getUserById(app, 8) == null);
        assertEquals(1, lv.getAdapter().getCount());
        row = lv.getAdapter().getView(0, row, lv);
        // With the first member gone, the added member moves up to position 0.
        assertEquals("王小明", ((TextView) row.findViewById(R.id.tvUserName)).getText().toString());
    }

    @Test
    public void feedbackIsSavedAndPosted() throws Exception {
        loginResident();
        FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        type(a, R.id.editFeedback, "希望增加提醒功能");
        a.findViewById(R.id.btnSubmitFeedback).performClick();
        // The toast is the only sign the screen gives that the post finished.
        waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("希望增加提醒功能", server.list("sendbug").get(0).getString("message"));
        assertEquals("希望增加提醒功能", DbHelper.findFeedbacksByUserId(app, 7, "", "").get(0).getMessage());
        // The stored copy has its sync field at 2 once it has been posted.
        assertEquals(2, DbHelper.findFeedbacksByUserId(app, 7, "", "").get(0).getSync());
    }
}
