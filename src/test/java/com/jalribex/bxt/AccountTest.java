/*
 * Robolectric tests of login, field validation, forgotten password and logout against the test
 * server that ServerTest supplies. They check shared preferences, the local User table and which
 * activity opens next. The helpers login, loginResident, mainLoggedIn, alertText and waitFor come
 * from ServerTest.
 */
package com.jalribex.bxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.jalribex.bxt.entity.User;
import com.jalribex.bxt.util.DbHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class AccountTest extends ServerTest {
    @Test
    public void loginSavesUserFamilyAndDoctor() throws Exception {
        LoginActivity login = loginResident();
        assertEquals(LoginActivity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(app).getInt("userId", 0));
        User user = DbHelper.getUserById(app, 7);
        assertEquals("王芳", user.getName());
        assertEquals(0, user.getRemainTimes());
        // The server's relative icon name is stored as the base plus /files/, the same way
        // Const.FILE_PREFIX is built.
        assertEquals(server.getBase() + "/files/head.png", user.getHeadIcon());
        assertEquals("家庭成员", DbHelper.getUserById(app, 8).getGroupName());
        assertEquals("医生", DbHelper.getUserById(app, user.getDoctorId()).getGroupName());
    }

    @Test
    public void loginChecksFieldsPasswordAndServer() throws Exception {
        // Empty fields are rejected with an alert.
        login("", "123456");
        assertEquals("用户不能为空", alertText());
        login("13800000001", "");
        assertEquals("密码不能为空", alertText());

        final LoginActivity wrong = login("13800000001", "000000");
        waitFor(() -> "登录失败，用户或密码不正确".equals(alertText()));
        // A rejected password saves no user row.
        assertNull(DbHelper.getUserById(app, 7));

        // With the server stopped the request fails, and a log entry under the LoginActivity tag
        // marks that the failure was handled.
        server.stop();
        // Cleared so that the wait below sees only logs from this attempt.
        ShadowLog.clear();
        final LoginActivity down = login("13800000001", "123456");
        waitFor(() -> !ShadowLog.getLogsForTag("LoginActivity").isEmpty());
        // A network failure shows the same message as a wrong password and leaves the login screen
        // open.
        assertEquals("登录失败，用户或密码不正确", alertText());
        assertEquals(false, down.isFinishing());
    }

    @Test
    public void forgotPasswordOpensHelp() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvGetPass).performClick();
        assertEquals(LoginHelpActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutClearsTheAccountAndOpensLoginForAnotherUser() throws Exception {
        final MainActivity main = mainLoggedIn();
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(app).getInt("userId", 0));
        final ImageView head = (ImageView) main.findViewById(R.id.imgUserHeadIcon);
        main.findViewById(R.id.divNavItemMe).performClick();
        // Waits until the resident's icon has loaded, so the later placeholder check proves the
        // icon was replaced.
        waitFor(() -> head.getDrawable() instanceof BitmapDrawable);
        main.findViewById(R.id.btnLogout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("userId", 0));
        assertEquals("13800000001", PreferenceManager.getDefaultSharedPreferences(app).getString("loginName", ""));
        Intent loginIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());

        // the family member has no head icon: the Me tab shows the placeholder, not the resident's
        final LoginActivity login = login("13800000003", "654321");
        waitFor(() -> login.isFinishing());
        // Hands the login result back to main, as Android would after LoginActivity finishes.
        shadowOf(main).receiveResult(loginIntent, LoginActivity.RESULT_OK, null);
        main.findViewById(R.id.divNavItemMe).performClick();
        assertEquals(R.drawable.placeholder_head, shadowOf(head.getDrawable()).getCreatedFromResId());
    }
}
