/*
 * Exercises the grid of menu entries in SettingsMenuActivity. Each tap opens a dialog whose
 * buttons save choices to preferences and Config or start another screen. Setup stores app and
 * account info in preferences and an encrypted demo account, sets the parental password, and
 * builds the activity. Teardown resets the player and resize statics that the tests change.
 * Helpers find an entry by title, read and click dialog views, and take the next started activity
 * from the Robolectric shadow.
 */
package com.synolix.xciptw.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.synolix.xciptw.ParentalControlActivity;
import com.synolix.xciptw.R;
import com.synolix.xciptw.SettingsMenuActivity;
import com.synolix.xciptw.SplashActivity;
import com.synolix.xciptw.UsersHistoryActivity;
import com.synolix.xciptw.crypto.UrlEncoder;
import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.speedtest.SpeedTestActivity;
import com.synolix.xciptw.updatecontents.UpdateContents;
import com.synolix.xciptw.updatecontents.UpdateTvVodSeries;
import com.synolix.xciptw.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    private SharedPreferences prefs;
    private Activity settings;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Config.PACKAGE_NAME, 0);
        prefs.edit().putString("appname", "Stub TV").putString("customerid", "cust1001").putString("expire", "2030-12-31")
                .putString("status_app", "Active").putString("message", "").putString("is_trial", "0")
                .putString("max_connections", "2").putString("exp_date", "1924905600").putString("status_acc", "Active")
                .putString("streamFormat", "ts").putString("support_email", "help@example.com")
                .putString("support_phone", "555").commit();
        // No stub server runs in this class. The account only has to exist for the screens that
        // read it.
        new AccountStore(RuntimeEnvironment.getApplication()).saveAccount(UrlEncoder.encrypt("demo"),
                UrlEncoder.encrypt("demo"), UrlEncoder.encrypt("http://127.0.0.1:1"));
        Config.parentalPassword = "0000";
        settings = Robolectric.buildActivity(SettingsMenuActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Config.WHICH_PLAYER = "EXO";
        Config.RESIZE_MODE = 0;
    }

    private AlertDialog tap(String title) {
        GridView grid = (GridView) settings.findViewById(R.id.giveView);
        // Clicks every grid entry whose item equals the title, then returns the latest
        // AlertDialog. If the tap opened no dialog, that is an earlier one.
        for (int i = 0; i < grid.getCount(); i++) {
            if (grid.getAdapter().getItem(i).equals(title)) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void click(AlertDialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private Intent next() {
        // Each call takes the next started intent off the shadow's queue, so calls consume starts
        // in order. It returns null when none is left.
        return shadowOf(settings).getNextStartedActivity();
    }

    private void opened(Class<?> screen) {
        assertEquals(screen.getName(), next().getComponent().getClassName());
    }

    @Test
    public void appAccountAndSupportShowTheStoredInfo() {
        GridView grid = (GridView) settings.findViewById(R.id.giveView);
        assertEquals("APP", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.txt_menu_title)).getText());
        AlertDialog app = tap("APP");
        // The app name and the username below are shown upper-cased.
        assertEquals("STUB TV", text(app, R.id.txt_appname_d));
        assertEquals("****000000000000", text(app, R.id.txt_license_d));

        AlertDialog account = tap("ACCOUNT");
        assertEquals("DEMO", text(account, R.id.txt_username_d));
        // An empty message shows No Messages, and is_trial 0 reads as not a trial account.
        assertEquals("No Messages", text(account, R.id.txt_message_d));
        assertEquals("This is not Trial Account.", text(account, R.id.txt_trail_d));
        // The expected text comes from Config.formatExpiryDate itself, so the check matches
        // however that method formats the stored value.
        assertEquals(Config.formatExpiryDate("1924905600"), text(account, R.id.txt_expire_d));
        // button_sw starts UsersHistoryActivity, broadcasts finish_alert and finishes the settings
        // screen.
        click(account, R.id.button_sw);
        opened(UsersHistoryActivity.class);
        assertEquals("finish_alert", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(settings.isFinishing());

        // Support shows the stored email and phone joined by a newline.
        assertEquals("help@example.com\n555", text(tap("SUPPORT"), R.id.txt_title_xd));
    }

    @Test
    public void choicesAreSavedAndScreensOpened() {
        // In these two-button dialogs, btn_player_two picks IJK for PLAYER and m3u8 for STREAM
        // TYPE.
        click(tap("PLAYER"), R.id.btn_player_two);
        assertEquals("IJK", prefs.getString("whichplayer", null));
        assertEquals("IJK", Config.WHICH_PLAYER);

        click(tap("STREAM TYPE"), R.id.btn_player_two);
        assertEquals("m3u8", prefs.getString("streamFormat", null));

        AlertDialog size = tap("VIDEO SIZE");
        // Fixed width saves its name, sets Config.RESIZE_MODE to 4 and closes the dialog.
        click(size, R.id.btn_width_set);
        assertEquals("RESIZE_MODE_FIXED_WIDTH", prefs.getString("video_resize", null));
        assertEquals(4, Config.RESIZE_MODE);
        assertFalse(size.isShowing());

        // The first UPDATE CONTENT button opens UpdateTvVodSeries and the second opens
        // UpdateContents. SPEED TEST starts its screen directly.
        click(tap("UPDATE CONTENT"), R.id.btn_player_one);
        opened(UpdateTvVodSeries.class);
        click(tap("UPDATE CONTENT"), R.id.btn_player_two);
        opened(UpdateContents.class);
        tap("SPEED TEST");
        opened(SpeedTestActivity.class);
    }

    @Test
    public void epgTimeShiftStepsFromTheSavedValueAndCloseSaves() {
        // The saved 1 h 30 min is shown. Minus takes 30 minutes off, giving 1 Hr 0 Min, and close
        // stores the hours and minutes as separate strings.
        prefs.edit().putString("timeShiftHR", "1").putString("timeShiftMin", "30").commit();
        AlertDialog dialog = tap("EPG TIMESHIFT");
        assertEquals("1 Hr 30 Min", text(dialog, R.id.txt_title));
        click(dialog, R.id.btn_minus);
        assertEquals("1 Hr 0 Min", text(dialog, R.id.txt_title));
        click(dialog, R.id.btn_close);
        assertEquals("1", prefs.getString("timeShiftHR", null));
        assertEquals("0", prefs.getString("timeShiftMin", null));

        prefs.edit().putString("timezone", "GMT+02:30").commit();
        dialog = tap("EPG TIMESHIFT");
        click(dialog, R.id.btn_auto);
        click(dialog, R.id.btn_close);
        // Auto takes the device zone's offset in minutes and subtracts the saved zone's 150
        // minutes. With a UTC default this gives -150, which is stored as -2 and -30, because Java
        // division and remainder both keep the sign.
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000 - 150;
        assertEquals(String.valueOf(minutes / 60), prefs.getString("timeShiftHR", null));
        assertEquals(String.valueOf(minutes % 60), prefs.getString("timeShiftMin", null));
    }

    @Test
    public void parentalNeedsTheRightPassword() {
        AlertDialog dialog = tap("PARENTAL");
        EditText password = (EditText) dialog.findViewById(R.id.ed_password);
        // An empty password gives a field error.
        click(dialog, R.id.btn_ok);
        assertEquals("Password is Empty", password.getError().toString());

        // A stored parental_contorl value is checked instead of Config.parentalPassword. 0000 is
        // refused and nothing is started, while 4321 opens ParentalControlActivity.
        prefs.edit().putString("parental_contorl", "4321").commit();
        password.setText("0000");
        click(dialog, R.id.btn_ok);
        assertEquals("Password is incorrect!", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.txt_title_xd));
        assertNull(next());

        password.setText("4321");
        click(dialog, R.id.btn_ok);
        opened(ParentalControlActivity.class);
    }

    @Test
    public void signOutClearsEverythingAndRestartsAtSplash() {
        // Confirming sign-out and then idling the looper, so that posted work runs, clears
        // preferences and the saved account, broadcasts finish_alert, and restarts at
        // SplashActivity.
        tap("SIGN OUT").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prefs.getString("customerid", null));
        assertNull(new AccountStore(settings).getAccount());
        assertEquals("finish_alert", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        opened(SplashActivity.class);
        assertTrue(settings.isFinishing());
    }
}
