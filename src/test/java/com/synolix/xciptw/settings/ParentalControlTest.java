/*
 * Checks ParentalControlActivity against the stub server. It tests which live and series
 * categories are listed after the vendor filter, and that tapping a category toggles its lock in
 * CacheStore. It also tests that the main button flips the parental lock in both preferences and
 * Config, and that the change-password dialog checks the old password. Setup stores three live
 * categories, one series category, and the preferences and Config values the screen reads. open
 * builds the activity and waits until the series list has an adapter.
 */
package com.synolix.xciptw.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synolix.xciptw.ParentalControlActivity;
import com.synolix.xciptw.R;
import com.synolix.xciptw.database.CacheStore;
import com.synolix.xciptw.database.CategoryDatabase;
import com.synolix.xciptw.util.Config;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ParentalControlTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0, new File("stubs/data"));
        Config.API_URL = "http://127.0.0.1:" + server.port() + "/";
        // The change-password dialog checks the old password against this value. 0000 is what the
        // third test enters as the correct one.
        Config.parentalPassword = "0000";
        prefs = context.getSharedPreferences(Config.PACKAGE_NAME, 0);
        // appid 1001 selects the vendor filter that the stub applies, and pc_lock starts at no.
        prefs.edit().putString("customerid", "cust1001").putString("appid", "1001").putString("pc_lock", "no").commit();
        CategoryDatabase db = new CategoryDatabase(context);
        // org.json's parser accepts the unquoted keys and values.
        db.insertLiveCategories(new JSONArray("[{category_id:1,category_name:News},{category_id:2,category_name:Sports},"
                + "{category_id:9,category_name:Adult}]"));
        db.insertSeriesCategories(new JSONArray("[{category_id:21,category_name:Drama}]"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity open() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(ParentalControlActivity.class).setup().get();
        ListView series = (ListView) activity.findViewById(R.id.listview_series);
        // Polls up to 200 times, 50 ms apart (about ten seconds), idling the main looper each time
        // until the series adapter is set. If time runs out it returns anyway, and the caller's
        // assertions then fail.
        for (int i = 0; i < 200 && series.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return activity;
    }

    @Test
    public void listsFollowTheVendorFilterAndATapTogglesALock() throws Exception {
        Activity activity = open();
        ListView tv = (ListView) activity.findViewById(R.id.listview_tv);
        // Only two of the three live categories pass the filter for app 1001.
        assertEquals(2, tv.getAdapter().getCount());
        assertEquals(1, ((ListView) activity.findViewById(R.id.listview_series)).getAdapter().getCount());

        CacheStore locks = new CacheStore(context);
        // Row 1 is category id 2. One tap locks it and shows the lock icon on a freshly built row,
        // and a second tap unlocks it.
        tv.performItemClick(tv.getAdapter().getView(1, null, tv), 1, 1);
        assertEquals("yes", locks.getLockState("2", "TV"));
        assertEquals(View.VISIBLE, tv.getAdapter().getView(1, null, tv).findViewById(R.id.img_lock).getVisibility());
        tv.performItemClick(tv.getAdapter().getView(1, null, tv), 1, 1);
        assertEquals("no", locks.getLockState("2", "TV"));

        // Each press flips the pc_lock preference and Config.PARENTAL_LOCK together.
        activity.findViewById(R.id.btn_parental_control).performClick();
        assertEquals("yes", prefs.getString("pc_lock", null));
        assertEquals("locked", Config.PARENTAL_LOCK);
        activity.findViewById(R.id.btn_parental_control).performClick();
        assertEquals("no", prefs.getString("pc_lock", null));
        assertEquals("unlocked", Config.PARENTAL_LOCK);
    }

    @Test
    public void withoutAVendorFilterEveryCategoryIsListed() throws Exception {
        // With an unknown appid, none of the three categories is filtered out.
        prefs.edit().putString("appid", "unknown").commit();
        assertEquals(3, ((ListView) open().findViewById(R.id.listview_tv)).getAdapter().getCount());
        // A failed filter request filters nothing.
        Config.API_URL = "http://127.0.0.1:" + server.port() + "/down/";
        assertEquals(3, ((ListView) open().findViewById(R.id.listview_tv)).getAdapter().getCount());
    }

    @Test
    public void changePasswordRefusesAnEmptyOrWrongOldPassword() throws Exception {
        open().findViewById(R.id.btn_reset_password).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText old = (EditText) dialog.findViewById(R.id.ed_old_password);
        ((EditText) dialog.findViewById(R.id.ed_new_password)).setText("1234");
        dialog.findViewById(R.id.btn_change).performClick();
        assertEquals("Old Password is Empty", old.getError().toString());

        // A wrong old password shows a message and stores nothing.
        old.setText("9999");
        dialog.findViewById(R.id.btn_change).performClick();
        assertEquals("Old password is incorrect!", message());
        assertNull(prefs.getString("parental_contorl", null));

        // 0000 matches Config.parentalPassword, so the new 1234 is saved.
        old.setText("0000");
        dialog.findViewById(R.id.btn_change).performClick();
        assertEquals("Password has been changed successfully!", message());
        assertEquals("1234", prefs.getString("parental_contorl", null));
    }

    private String message() {
        // Reads the title text of the most recent AlertDialog.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_title_xd)).getText().toString();
    }
}
