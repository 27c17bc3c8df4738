/*
 * Robolectric tests of start-up against a StubServer built on the stubs/data folder. Each test
 * gets its own server, and Config.API_URL is pointed at it, so the vendor API calls and the saved
 * account's server reach the same local host. Accounts are stored through AccountStore with
 * UrlEncoder-encoded fields, the form the app reads back. Background work is awaited with
 * HostWait.waitFor. Started screens are read from the shadow's queue, where getNextStartedActivity
 * removes an entry and peekNextStartedActivity leaves it in place.
 */
package com.synolix.xciptw;

import static com.synolix.xciptw.HostWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synolix.xciptw.crypto.UrlEncoder;
import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.database.ApiClient;
import com.synolix.xciptw.updatecontents.UpdateContents;
import com.synolix.xciptw.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import stubserver.StubServer;

/** Start-up: the launcher, the saved accounts screen and the home screen's start-up work. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same SharedPreferences file the app uses (Config.PACKAGE_NAME), so the assertions read
     * what the screens stored.
     */
    private final SharedPreferences prefs = context.getSharedPreferences(Config.PACKAGE_NAME, Context.MODE_PRIVATE);
    private StubServer server;
    private String serverUrl;

    @Before
    public void startServer() {
        server = StubServer.start(0, new File("stubs/data"));
        // The URL is built from server.port(), so every request in the test goes to this run's
        // server.
        serverUrl = "http://127.0.0.1:" + server.port();
        // Must end with "/" because ApiIPTV.php is appended to it. It is set before any screen is
        // built, so every API call from the screens reaches the stub.
        Config.API_URL = serverUrl + "/";
    }

    @After
    public void stopServer() {
        // Runs after every test, including a failed one, so each server is stopped before the next
        // one starts.
        server.stop();
    }

    private void saveAccount(String username, String password) {
        // All three values are encoded, as the app stores them, and the server is the stub's, so a
        // sign-in goes to this test's server.
        new AccountStore(context).saveAccount(UrlEncoder.encrypt(username), UrlEncoder.encrypt(password), UrlEncoder.encrypt(serverUrl));
    }

    private static Intent nextStarted(Activity activity) {
        // Consumes the queued intent: a second call returns the next one, or null when no other
        // screen was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    // ---- SplashActivity ---- //

    @Test
    public void splashWithoutAccountOpensTheAccountsScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The check comes right after setup() with no waiting, so with no saved account the
        // accounts screen is started during creation.
        assertEquals(UsersHistoryActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashStoresAppSettingsAndSignInThenOpensHome() throws Exception {
        saveAccount("demo", "demo");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // peek leaves the intent queued, so nextStarted at the next step still finds it.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);

        assertEquals(CategoriesActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals("1001", prefs.getString("appid", null));
        assertEquals("cust1001", prefs.getString("customerid", null));
        assertEquals("Active", prefs.getString("status_app", null));
        assertEquals("Yes", prefs.getString("btn_catchup", null));
        assertEquals("Welcome to the stand-in panel.", prefs.getString("message", null));
        assertEquals("Active", prefs.getString("status_acc", null));
        assertEquals("1", prefs.getString("max_connections", null));
        // Only checked to be all digits, the Unix-seconds form that Config.formatExpiryDate
        // parses.
        assertTrue(prefs.getString("exp_date", "").matches("\\d+"));
        assertEquals("ts", prefs.getString("streamFormat", null));
    }

    @Test
    public void refusedSignInShowsThePanelsMessageThenTheAccountsScreen() throws Exception {
        saveAccount("demo", "wrong");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The refusal arrives from a background request, so the test waits until the error dialog
        // is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Invalid username or password.", ((TextView) dialog.findViewById(R.id.txt_title_xd)).getText().toString());
        // A refused sign-in starts no screen and stores no account status, unlike the accepted
        // one, which stores status_acc.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        assertNull(prefs.getString("status_acc", null));

        // The accounts screen starts only once the dialog's yes button is clicked.
        dialog.findViewById(R.id.button_yes).performClick();
        assertEquals(UsersHistoryActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    // ---- UsersHistoryActivity ---- //

    @Test
    public void addRefusesEmptyFieldsThenListsAndRemoves() {
        UsersHistoryActivity users = Robolectric.buildActivity(UsersHistoryActivity.class).setup().get();
        users.findViewById(R.id.btn_add).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        EditText name = add.findViewById(R.id.ed_name);
        EditText server = add.findViewById(R.id.ed_server);

        // With every field empty, the error is set on the name field. The server error appears
        // only after name, username and password have been filled.
        add.findViewById(R.id.btn_add).performClick();
        assertEquals("Name is Empty", String.valueOf(name.getError()));
        name.setText("Home");
        ((EditText) add.findViewById(R.id.ed_username)).setText("demo");
        ((EditText) add.findViewById(R.id.ed_password)).setText("demo");
        add.findViewById(R.id.btn_add).performClick();
        assertEquals("Server name is Empty", String.valueOf(server.getError()));
        // While any field is empty, the dialog stays open and nothing is saved.
        assertTrue(add.isShowing());
        assertEquals(0, new AccountStore(context).getUsers().size());

        server.setText(serverUrl);
        add.findViewById(R.id.btn_add).performClick();
        // Runs the work posted to the main looper, so the list shows the new row before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = users.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("Home", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
        assertEquals(serverUrl, ((TextView) row.findViewById(R.id.txt_url)).getText().toString());

        // A row click opens a dialog whose remove button deletes the account from the list and
        // from AccountStore.
        list.performItemClick(row, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_remove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, new AccountStore(context).getUsers().size());
    }

    @Test
    public void loginClearsTheOldAccountSavesTheChosenOneAndRestartsAtSplash() throws Exception {
        AccountStore store = new AccountStore(context);
        store.addUser(UrlEncoder.encrypt("Home"), UrlEncoder.encrypt("demo"), UrlEncoder.encrypt("demo"), UrlEncoder.encrypt(serverUrl));
        saveAccount("old", "old");
        // A stored download time, set so the test can check at the end that signing in with
        // another account clears it.
        prefs.edit().putString("tvvodseries_dl_time", "01/01/2024 10:00:00").commit();

        UsersHistoryActivity users = Robolectric.buildActivity(UsersHistoryActivity.class).setup().get();
        // Lets the list fill before its first row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = users.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_login).performClick();
        // The screen finishes only after its login work, so the test waits for isFinishing.
        waitFor(users::isFinishing);

        assertEquals(SplashActivity.class.getName(), nextStarted(users).getComponent().getClassName());
        assertEquals("demo", UrlEncoder.decrypt(store.getAccount().getUsername()));
        assertEquals(serverUrl, UrlEncoder.decrypt(store.getAccount().getServerUrl()));
        assertTrue(!prefs.contains("tvvodseries_dl_time"));
        // The saved-accounts list keeps its one entry; only the signed-in account is replaced.
        assertEquals(1, store.getUsers().size());
    }

    // ---- CategoriesActivity ---- //

    @Test
    public void homeStartupSendsConnSavesFiltersAndStartsTheFirstDownload() throws Exception {
        saveAccount("demo", "demo");
        // These are the values splash would store, written directly so the home screen can be
        // built on its own.
        SharedPreferences.Editor editor = prefs.edit().putString("appid", "1001").putString("customerid", "cust1001");
        for (String button : new String[]{"btn_live", "btn_epg", "btn_vod", "btn_series", "btn_catchup"}) {
            editor.putString(button, "Yes");
        }
        editor.putString("btn_radio", "No").commit();
        // Granted before the screen is built; Config.hasStoragePermission checks this permission
        // from API 23 on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Cleared so the success line awaited below can only come from this run.
        ShadowLog.clear();

        CategoriesActivity home = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        // Waits for two separate background results: the stored filter time and the update-info
        // log line.
        waitFor(() -> prefs.contains("cat_filter_dl_time") && ShadowLog.getLogsForTag("XCIPTV_TAG").stream()
                .anyMatch(log -> log.msg.equals("-----Update Info Success--------")));

        ApiClient apiClient = new ApiClient(context);
        Cursor filters = apiClient.getReadableDatabase().rawQuery("SELECT category FROM filters", null);
        // The stub data gives seven filter rows.
        assertEquals(7, filters.getCount());
        filters.close();
        apiClient.close();
        assertEquals(UpdateContents.class.getName(), nextStarted(home).getComponent().getClassName());
        // Start-up must leave a pending job; only its id is checked.
        assertEquals(123, context.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
        // btn_radio was stored as "No" and the other buttons as "Yes", so only the radio button is
        // hidden.
        assertEquals(View.GONE, home.findViewById(R.id.btn_radio_ct).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_tv_ct).getVisibility());
        assertEquals("no", prefs.getString("pc_lock", null));

        // Each button opens its screen once.
        int[] buttons = {R.id.btn_tv_ct, R.id.btn_movies_ct, R.id.btn_series_ct, R.id.btn_vod_ct, R.id.btn_radio_ct, R.id.btn_settings_ct, R.id.btn_epg_ct};
        // Matched to buttons by index; the five section buttons all open ChannelListActivity.
        Class<?>[] screens = {ChannelListActivity.class, ChannelListActivity.class, ChannelListActivity.class, ChannelListActivity.class,
                ChannelListActivity.class, SettingsMenuActivity.class, com.synolix.xciptw.epg.EPGActivityXMLTV.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted(home).getComponent().getClassName());
            // Null after each click shows that the click started exactly one screen, and the queue
            // is empty for the next button.
            assertNull(nextStarted(home));
        }
    }
}
