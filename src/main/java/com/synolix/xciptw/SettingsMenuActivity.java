/*
 * Settings screen that shows a grid of menu entries and opens a dialog or another activity for the
 * entry tapped. onCreate loads the shared preferences file named Config.PACKAGE_NAME and the
 * active account, and must run before any dialog method, since every dialog reads those fields.
 * Each dialog is inflated fresh from its layout on every open, reads its current value from the
 * preferences, and on a choice writes the new value back before showing a confirmation through
 * showMessageDialog. Some choices are also copied into static Config fields (WHICH_PLAYER,
 * RESIZE_MODE, parentalPassword), and the EPG time shift keeps its working value in instance
 * fields until Close stores it.
 */
package com.synolix.xciptw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.synolix.xciptw.crypto.UrlEncoder;
import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.database.ApiClient;
import com.synolix.xciptw.database.CacheStore;
import com.synolix.xciptw.database.CategoryDatabase;
import com.synolix.xciptw.model.Account;
import com.synolix.xciptw.speedtest.SpeedTestActivity;
import com.synolix.xciptw.updatecontents.UpdateContents;
import com.synolix.xciptw.updatecontents.UpdateTvVodSeries;
import com.synolix.xciptw.util.AppUtils;
import com.synolix.xciptw.util.Config;
import com.synolix.xciptw.util.ScreenMetrics;

/**
 * One activity instance hosts every settings dialog. The dialogs share its preferences handle and
 * account record, and the time-shift fields hold state between clicks inside one dialog.
 */
public class SettingsMenuActivity extends Activity {

    /**
     * The activity itself, kept as a Context so the listener classes inside it can build dialogs
     * and stores without qualifying the outer this.
     */
    Context context = this;
    GridView menuGrid;
    /**
     * Preference file shared with the rest of the app. Most dialogs here read keys from it that
     * must already be stored, because several values are upper-cased or compared straight away.
     */
    SharedPreferences prefs;
    AccountStore accountDb;
    CategoryDatabase playlistDb;
    CacheStore channelDb;
    ApiClient apiClient;
    /**
     * Loaded once in onCreate. The ACCOUNT dialog shows its username, so an account switched later
     * is not reflected until the activity is recreated.
     */
    Account accountInfo;
    /**
     * Screen size in dp, truncated to whole numbers from the float values ScreenMetrics returns.
     */
    int screenWidth;
    int screenHeight;
    float density;
    ProgressDialog progressDialog;

    /**
     * Order matters in two ways: the grid position indexes both this array and menuIcons, and the
     * click handler dispatches on these exact strings, so renaming an entry here without renaming
     * its branch leaves the tile doing nothing.
     */
    String menuTitles[] = {
            "APP",
            "ACCOUNT",
            "VIDEO SIZE",
            "PLAYER",
            "STREAM TYPE",
            "UPDATE CONTENT",
            "EPG TIMESHIFT",
            "PARENTAL",
            "SPEED TEST",
            "SUPPORT",
            "SIGN OUT",
    };

    /**
     * Must stay the same length and order as menuTitles, because entry i of each array describes
     * the same tile.
     */
    int menuIcons[] = {
            R.drawable.logo,
            R.drawable.set_account,
            R.drawable.set_videosize,
            R.drawable.set_player,
            R.drawable.set_stream_type,
            R.drawable.set_update,
            R.drawable.set_epg,
            R.drawable.set_parentel,
            R.drawable.set_speedtest,
            R.drawable.set_support,
            R.drawable.set_signout,
    };

    /**
     * Builds the stores and reads the account before the grid is wired up, so every click handler
     * below can rely on prefs and accountInfo being set.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_menu);

        //Shared Preferences
        prefs = context.getSharedPreferences(Config.PACKAGE_NAME, Context.MODE_PRIVATE);
        //Account Database Store
        accountDb = new AccountStore(context);
        //Category Database Store
        playlistDb = new CategoryDatabase(context);
        //Channel Database Store
        channelDb = new CacheStore(context);
        //Api Calls
        apiClient = new ApiClient(context);
        //get Active Account
        accountInfo = accountDb.getAccount();

        // The grid's view id in the layout is giveView, and it is used here as it is.
        menuGrid = (GridView) findViewById(R.id.giveView);
        progressDialog = new ProgressDialog(context);

        // The cast works because context is this activity.
        ScreenMetrics metrics = new ScreenMetrics((Activity) context);

        //height of the mobile
        screenHeight = (int) metrics.getHeightDp();

        //width of the mobile
        screenWidth = (int) metrics.getWidthDp();

        // Display density as ScreenMetrics reports it. The dp sizes above are derived separately
        // and are not multiplied by it here.
        density = metrics.getDensity();

        // The adapter receives both arrays and draws one tile per title, using the icon at the
        // same index.
        MenuAdapter adapter = new MenuAdapter(SettingsMenuActivity.this, menuTitles, menuIcons);
        menuGrid.setAdapter(adapter);
        // Dispatch is by the title string at the tapped position rather than by the position
        // itself, so reordering both arrays together keeps each tile opening the right dialog.
        menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Each branch either opens one of the dialog builders below or starts another
                // activity. All eleven titles currently have a branch.
                if(menuTitles[position].equals("APP")) {
                    showAppDialog();
                }
                else if(menuTitles[position].equals("ACCOUNT")) {
                    showAccountDialog();
                }
                else if(menuTitles[position].equals("PLAYER")) {
                    showPlayerDialog();
                }
                else if(menuTitles[position].equals("STREAM TYPE")) {
                    showStreamTypeDialog();
                }
                else if(menuTitles[position].equals("VIDEO SIZE")) {
                    showVideoSizeDialog();
                }
                else if(menuTitles[position].equals("PARENTAL")) {
                    showParentalDialog();
                }
                else if(menuTitles[position].equals("UPDATE CONTENT")) {
                    showUpdateContentDialog();
                }
                else if(menuTitles[position].equals("EPG TIMESHIFT")) {
                    showEpgTimeshiftDialog();
                }
                else if(menuTitles[position].equals("SPEED TEST")) {

                    // The speed test runs in its own activity. This screen stays on the back stack
                    // underneath it.
                    Intent speedTest = new Intent(SettingsMenuActivity.this, SpeedTestActivity.class);
                    startActivity(speedTest);
                }
                else if(menuTitles[position].equals("SUPPORT")) {
                    // Both values can be null when the keys are absent. String concatenation then
                    // turns them into the text "null" rather than throwing.
                    String email = prefs.getString("support_email", null);
                    String phone = prefs.getString("support_phone", null);
                    // Email on the first line and phone on the second, shown in the generic
                    // one-button dialog.
                    String support = email + "\n" + phone;
                    showMessageDialog(support);
                }
                else if(menuTitles[position].equals("SIGN OUT")) {
                    showSignOutDialog();
                }
            }
        });
    }

    //SIGN OUT
    private void showSignOutDialog() {
        // Standard AlertDialog with YES and NO. Only YES changes any state.
        AlertDialog.Builder dialogue = new AlertDialog.Builder(SettingsMenuActivity.this);
        dialogue.setTitle("Confirmation!");
        dialogue.setMessage("Are you sure?");
        dialogue.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Preferences are cleared before the broadcast and the restart, so the splash
                // screen starts with no stored settings.
                AppUtils.clearPreferences(context);

                dialogInterface.dismiss();

                // Sends a broadcast with the action "finish_alert". Receivers registered elsewhere
                // for that action get the chance to close before the app restarts at the splash
                // screen.
                Intent finishApp = new Intent("finish_alert");
                sendBroadcast(finishApp);

                // finish() is called both before and after starting the splash activity. The
                // activity closes either way, and the splash screen becomes the new entry point.
                finish();
                Intent splash = new Intent(SettingsMenuActivity.this, SplashActivity.class);
                startActivity(splash);
                finish();
            }
        });
        dialogue.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialogue.create().show();
    }

    //APP
    private void showAppDialog() {
        // Read-only information card. Every text value comes from preferences or Config, and the
        // only button closes the dialog.
        LayoutInflater inflater = LayoutInflater.from(context);
        final View app_dialog_view = inflater.inflate(R.layout.xcip_dialog_show_app, null);
        final AlertDialog app_dialog = new AlertDialog.Builder(context).create();

        Window window = app_dialog.getWindow();
        // Background colour in ARGB, a mostly transparent black overlay. The later dialogs use a
        // darker alpha of 99.
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));

        app_dialog.setView(app_dialog_view);

        final TextView txt_appname_d = (TextView) app_dialog_view.findViewById(R.id.txt_appname_d);
        final TextView txt_ver_d = (TextView) app_dialog_view.findViewById(R.id.txt_ver_d);
        final TextView txt_license_d = (TextView) app_dialog_view.findViewById(R.id.txt_license_d);
        final TextView txt_cid_d = (TextView) app_dialog_view.findViewById(R.id.txt_cid_d);
        final TextView txt_expire_d = (TextView) app_dialog_view.findViewById(R.id.txt_expire_d);
        final TextView txt_status_d = (TextView) app_dialog_view.findViewById(R.id.txt_status_d);

        final TextView lbl_appname_d = (TextView) app_dialog_view.findViewById(R.id.txt_appname_d_label);
        final TextView lbl_ver_d = (TextView) app_dialog_view.findViewById(R.id.txt_ver_d_label);
        final TextView lbl_license_d = (TextView) app_dialog_view.findViewById(R.id.txt_license_d_label);
        final TextView lbl_cid_d = (TextView) app_dialog_view.findViewById(R.id.txt_cid_d_label);
        final TextView lbl_expire_d = (TextView) app_dialog_view.findViewById(R.id.txt_expire_d_label);
        final TextView lbl_status_d = (TextView) app_dialog_view.findViewById(R.id.txt_status_d_label);

        // The keys appname and customerid must be stored before this dialog opens, because their
        // values are upper-cased directly.
        String app_name = prefs.getString("appname", null);
        txt_appname_d.setText(app_name.toUpperCase());

        // Shows four asterisks followed by the last 12 characters of the upper-cased key. A
        // 20-character key therefore shows **** plus characters 9 to 20. The key needs at least 12
        // characters for substring to succeed.
        String lisenc = Config.licenseKey.toUpperCase();
        txt_license_d.setText("****" + lisenc.substring(lisenc.length() - 12));

        txt_cid_d.setText(prefs.getString("customerid", null).toUpperCase());

        txt_expire_d.setText(prefs.getString("expire", null));

        txt_status_d.setText(prefs.getString("status_app", null));

        // Version text is Config.versionLabel followed by this package's versionName in brackets.
        // If the package lookup fails, the error is only logged and the field keeps its layout
        // text.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            txt_ver_d.setText(Config.versionLabel + " (" + version + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Button button_yes = (Button) app_dialog_view.findViewById(R.id.button_yes);
        button_yes.setText("OK");
        button_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app_dialog.dismiss();
            }
        });
        app_dialog.show();
    }

    //ACCOUNT
    private void showAccountDialog() {
        // Account card built from the stored account record and from account fields saved in
        // preferences. It also offers a button that leaves this screen for the account history
        // list.
        LayoutInflater inflater = LayoutInflater.from(context);
        final View account_dialog_view = inflater.inflate(R.layout.xcip_dialog_show_account, null);
        final AlertDialog account_dialog = new AlertDialog.Builder(context).create();

        Window window = account_dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));

        account_dialog.setView(account_dialog_view);

        final TextView txt_username_d = (TextView) account_dialog_view.findViewById(R.id.txt_username_d);
        final TextView txt_message_d = (TextView) account_dialog_view.findViewById(R.id.txt_message_d);
        final TextView txt_trail_d = (TextView) account_dialog_view.findViewById(R.id.txt_trail_d);
        final TextView txt_maxcon_d = (TextView) account_dialog_view.findViewById(R.id.txt_maxcon_d);
        final TextView txt_expire_d = (TextView) account_dialog_view.findViewById(R.id.txt_expire_d);
        final TextView txt_status_d = (TextView) account_dialog_view.findViewById(R.id.txt_status_d);

        // The username is stored encoded in AccountStore and decoded with UrlEncoder before
        // display.
        txt_username_d.setText((UrlEncoder.decrypt(accountInfo.getUsername())).toUpperCase());

        // An empty message shows "No Messages"; any other text is shown upper-cased. The key must
        // exist, since its value is upper-cased before the comparison.
        if (prefs.getString("message", null).toUpperCase().equals("")) {
            txt_message_d.setText("No Messages");
        } else {
            txt_message_d.setText((prefs.getString("message", null)).toUpperCase());
        }

        // is_trial "0" is shown as a non-trial account. Any other value is shown as stored,
        // upper-cased.
        if (prefs.getString("is_trial", null).toUpperCase().equals("0")) {
            txt_trail_d.setText("This is not Trial Account.");
        } else {
            txt_trail_d.setText((prefs.getString("is_trial", null)).toUpperCase());
        }

        // max_connections "0" is shown as unlimited. Otherwise the stored number is shown.
        if (prefs.getString("max_connections", null).toUpperCase().equals("0")) {
            txt_maxcon_d.setText("Unlimited Connections");
        } else {
            txt_maxcon_d.setText((prefs.getString("max_connections", null)).toUpperCase());
        }

        // The comparison runs after upper-casing, so a stored "null" in any letter case means no
        // expiry. Any other value goes through Config.formatExpiryDate.
        if (prefs.getString("exp_date", null).toUpperCase().equals("NULL")) {
            txt_expire_d.setText("No Expiration");
        } else {
            txt_expire_d.setText(String.valueOf(Config.formatExpiryDate(prefs.getString("exp_date", null))));
        }

        txt_status_d.setText((prefs.getString("status_acc", null)).toUpperCase());

        Button button_yes = (Button) account_dialog_view.findViewById(R.id.button_yes);
        Button button_switch = (Button) account_dialog_view.findViewById(R.id.button_sw);

        button_yes.setText("OK");
        button_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                account_dialog.dismiss();
            }
        });
        // Switching account broadcasts "finish_alert", opens UsersHistoryActivity and finishes
        // this screen, so back from the history list does not return here.
        button_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent finishApp = new Intent("finish_alert");
                sendBroadcast(finishApp);
                Intent intent = new Intent(SettingsMenuActivity.this, UsersHistoryActivity.class);
                startActivity(intent);
                finish();
            }
        });
        account_dialog.show();
    }

    //PLAYER
    private void showPlayerDialog() {
        // Chooses between two players. The choice is stored in preferences under "whichplayer" as
        // "EXO" or "IJK".
        LayoutInflater inflater = LayoutInflater.from(context);
        final View dialogview = inflater.inflate(R.layout.xciptv_dialog_select_player, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));

        dialog.setView(dialogview);

        final TextView txt_player_selected = (TextView) dialogview.findViewById(R.id.txt_player_selected);
        TextView txt_title = (TextView) dialogview.findViewById(R.id.txt_title);

        // Only "IJK" counts as Player Two. Any other value in Config.WHICH_PLAYER, including
        // "EXO", is reported as Player One.
        if (Config.WHICH_PLAYER.equals("IJK")) {
            txt_player_selected.setText("Player Two is your Default Player");
        } else {
            txt_player_selected.setText("Player One is your Default Player");
        }

        // Each player button writes the preference, closes this dialog and then opens a
        // confirmation through showMessageDialog.
        Button btnPlayerOne = (Button) dialogview.findViewById(R.id.btn_player_one);
        btnPlayerOne.setText("Player One");
        btnPlayerOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                // The choice is written to "whichplayer" and mirrored into Config.WHICH_PLAYER,
                // which is what this dialog reads when it next opens.
                editor.putString("whichplayer", "EXO");
                editor.apply();
                editor.commit();
                dialog.dismiss();

                showMessageDialog("Default Player has been changed to Player One.");
                // The label is updated after the dialog has already been dismissed. The next open
                // rebuilds it from Config.WHICH_PLAYER in any case.
                txt_player_selected.setText("Player One is your Default Player");
                Config.WHICH_PLAYER = "EXO";
            }
        });

        // Same sequence as Player One, but storing "IJK".
        Button btnPlayerTwo = (Button) dialogview.findViewById(R.id.btn_player_two);
        btnPlayerTwo.setText("Player Two");
        btnPlayerTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("whichplayer", "IJK");
                editor.apply();
                editor.commit();
                dialog.dismiss();

                showMessageDialog("Default Player has been changed to Player Two.");
                txt_player_selected.setText("Player Two is your Default Player");
                Config.WHICH_PLAYER = "IJK";
            }
        });

        Button btn_cancel = (Button) dialogview.findViewById(R.id.btn_cancel);
        btn_cancel.setText("Cancel");
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    //STREAM TYPE
    private void showStreamTypeDialog() {
        // Reuses the player-selection layout with a new title. The two buttons store "ts" or
        // "m3u8" under "streamFormat".
        LayoutInflater inflater = LayoutInflater.from(context);
        final View dialogview = inflater.inflate(R.layout.xciptv_dialog_select_player, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));

        dialog.setView(dialogview);

        final TextView txt_player_selected = (TextView) dialogview.findViewById(R.id.txt_player_selected);
        TextView txt_title = (TextView) dialogview.findViewById(R.id.txt_title);
        txt_title.setText("Select Stream Type");

        // Only "ts" is reported as MPEGTS; every other stored value reads as HLS. The key must
        // already exist, because its value is compared directly.
        if (prefs.getString("streamFormat", null).equals("ts")) {
            txt_player_selected.setText("MPEGTS (ts) is Selected");
        } else {
            txt_player_selected.setText("HLS (m3u8) is Selected");
        }

        // The button ids come from the player layout. Here they mean MPEGTS (first button) and HLS
        // (second button).
        Button btnPlayerOne = (Button) dialogview.findViewById(R.id.btn_player_one);
        btnPlayerOne.setText("Select MPEGTS");
        btnPlayerOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                // Only the preference changes here. No static Config field is updated, unlike the
                // player dialog.
                editor.putString("streamFormat", "ts");
                editor.apply();
                editor.commit();
                dialog.dismiss();

                showMessageDialog("Default Stream type has been selected to MPEGTS (ts).");
                txt_player_selected.setText("MPEGTS (ts) is Selected");
            }
        });

        Button btnPlayerTwo = (Button) dialogview.findViewById(R.id.btn_player_two);
        btnPlayerTwo.setText("Select HLS");
        btnPlayerTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                // Stores "m3u8", which the check above reports as HLS.
                editor.putString("streamFormat", "m3u8");
                editor.apply();
                editor.commit();
                dialog.dismiss();

                showMessageDialog("Default Stream type has been selected to HLS (m3u8).");
                txt_player_selected.setText("HLS (m3u8) is Selected");
            }
        });

        Button btn_cancel = (Button) dialogview.findViewById(R.id.btn_cancel);
        btn_cancel.setText("Cancel");
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    //UPDATE CONTENT
    private void showUpdateContentDialog() {
        // Lets the user choose between two update activities: one for TV, VOD and series, and one
        // that updates everything.
        LayoutInflater inflater = LayoutInflater.from(context);
        final View dialogview = inflater.inflate(R.layout.xciptv_dialog_download_content, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));

        dialog.setView(dialogview);

        Button btnPlayerOne = (Button) dialogview.findViewById(R.id.btn_player_one);
        btnPlayerOne.setText("TV, VOD & Series");
        btnPlayerOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the update activity starts, so returning from
                // that activity lands on the plain menu.
                dialog.dismiss();
                Intent intent = new Intent(SettingsMenuActivity.this, UpdateTvVodSeries.class);
                startActivity(intent);
            }
        });

        Button btnPlayerTwo = (Button) dialogview.findViewById(R.id.btn_player_two);
        btnPlayerTwo.setText("Update All");
        btnPlayerTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(SettingsMenuActivity.this, UpdateContents.class);
                startActivity(intent);
            }
        });

        Button btn_cancel = (Button) dialogview.findViewById(R.id.btn_cancel);
        btn_cancel.setText("Cancel");
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    //VIDEO SIZE
    private void showVideoSizeDialog() {
        // Picks one of five video resize modes. The mode is stored by name under "video_resize"
        // and as a number in Config.RESIZE_MODE.
        LayoutInflater inflater = LayoutInflater.from(context);
        final View dialogview = inflater.inflate(R.layout.xciptv_dialog_video_size, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));

        dialog.setView(dialogview);

        Button btn_fill_set = (Button) dialogview.findViewById(R.id.btn_fill_set);
        Button btn_fit_set = (Button) dialogview.findViewById(R.id.btn_fit_set);
        Button btn_height_set = (Button) dialogview.findViewById(R.id.btn_height_set);
        Button btn_width_set = (Button) dialogview.findViewById(R.id.btn_width_set);
        Button btn_zoom_set = (Button) dialogview.findViewById(R.id.btn_zoom_set);

        // With no stored value, FILL is treated as the current mode.
        String video_resize = "RESIZE_MODE_FILL";
        if (prefs.contains("video_resize")) {
            video_resize = (prefs.getString("video_resize", null));
        }

        // Maps the stored name to a short label. A name outside the five known ones leaves the
        // label empty, so no button gets the star and the buttons keep their layout text.
        String mVideoSize = "";
        if (video_resize.equals("RESIZE_MODE_FILL")) {
            mVideoSize = "FILL";
        } else if (video_resize.equals("RESIZE_MODE_FIT")) {
            mVideoSize = "FIT";
        } else if (video_resize.equals("RESIZE_MODE_FIXED_WIDTH")) {
            mVideoSize = "WIDTH";
        } else if (video_resize.equals("RESIZE_MODE_FIXED_HEIGHT")) {
            mVideoSize = "HEIGHT";
        } else if (video_resize.equals("RESIZE_MODE_ZOOM")) {
            mVideoSize = "ZOOM";
        }

        // The current mode's button is prefixed with "* ". The other four show their plain names.
        if (mVideoSize.equals("FILL")) {
            btn_fill_set.setText("* FILL");
            btn_fit_set.setText("FIT");
            btn_height_set.setText("HEIGHT");
            btn_width_set.setText("WIDTH");
            btn_zoom_set.setText("ZOOM");
        } else if (mVideoSize.equals("FIT")) {
            btn_fill_set.setText("FILL");
            btn_fit_set.setText("* FIT");
            btn_height_set.setText("HEIGHT");
            btn_width_set.setText("WIDTH");
            btn_zoom_set.setText("ZOOM");
        } else if (mVideoSize.equals("HEIGHT")) {
            btn_fill_set.setText("FILL");
            btn_fit_set.setText("FIT");
            btn_height_set.setText("* HEIGHT");
            btn_width_set.setText("WIDTH");
            btn_zoom_set.setText("ZOOM");
        } else if (mVideoSize.equals("WIDTH")) {
            btn_fill_set.setText("FILL");
            btn_fit_set.setText("FIT");
            btn_height_set.setText("HEIGHT");
            btn_width_set.setText("* WIDTH");
            btn_zoom_set.setText("ZOOM");
        } else if (mVideoSize.equals("ZOOM")) {
            btn_fill_set.setText("FILL");
            btn_fit_set.setText("FIT");
            btn_height_set.setText("HEIGHT");
            btn_width_set.setText("WIDTH");
            btn_zoom_set.setText("* ZOOM");
        }

        // Each mode button follows the same steps: set the number, store the name, close the
        // dialog, confirm. Numbers are FIT 0, FILL 1, ZOOM 1, WIDTH 4, HEIGHT 5.
        btn_fill_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Config.RESIZE_MODE and the "video_resize" name are set together. This dialog
                // reads back only the name; FILL and ZOOM both set RESIZE_MODE to 1.
                Config.RESIZE_MODE = 1;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("video_resize", "RESIZE_MODE_FILL");
                editor.apply();
                editor.commit();
                dialog.dismiss();
                showMessageDialog("Video Resize mode has been set to FILL");
            }
        });

        btn_fit_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FIT stores number 0 together with the name RESIZE_MODE_FIT.
                Config.RESIZE_MODE = 0;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("video_resize", "RESIZE_MODE_FIT");
                editor.apply();
                editor.commit();
                dialog.dismiss();
                showMessageDialog("Video Resize mode has been set to FIT");
            }
        });

        btn_width_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The WIDTH button stores number 4 and the name RESIZE_MODE_FIXED_WIDTH.
                Config.RESIZE_MODE = 4;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("video_resize", "RESIZE_MODE_FIXED_WIDTH");
                editor.apply();
                editor.commit();
                dialog.dismiss();
                showMessageDialog("Video Resize mode has been set to WIDTH");
            }
        });

        btn_height_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The HEIGHT button stores number 5 and the name RESIZE_MODE_FIXED_HEIGHT.
                Config.RESIZE_MODE = 5;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("video_resize", "RESIZE_MODE_FIXED_HEIGHT");
                editor.apply();
                editor.commit();
                dialog.dismiss();
                showMessageDialog("Video Resize mode has been set to HEIGHT");
            }
        });

        btn_zoom_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ZOOM shares number 1 with FILL. Only the stored name tells them apart when this
                // dialog reopens.
                Config.RESIZE_MODE = 1;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("video_resize", "RESIZE_MODE_ZOOM");
                editor.apply();
                editor.commit();
                dialog.dismiss();
                showMessageDialog("Video Resize mode has been set to ZOOM");
            }
        });
        dialog.show();
    }

    //PARENTAL
    private void showParentalDialog() {
        // Password gate in front of ParentalControlActivity. The dialog stays open until the right
        // password is entered or the user leaves it.
        LayoutInflater inflater = LayoutInflater.from(context);
        final View dialogview = inflater.inflate(R.layout.xciptv_dialog_password, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));

        dialog.setView(dialogview);
        final EditText ed_password = (EditText) dialogview.findViewById(R.id.ed_password);
        Button btn_ok = (Button) dialogview.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty entry only marks the field with an error and returns, without checking
                // the password.
                if (TextUtils.isEmpty(ed_password.getText().toString())) {
                    ed_password.setError("Password is Empty");
                    return;
                }

                // The key name "parental_contorl" is spelled this way and must match wherever the
                // password is saved. A stored value replaces the static Config.parentalPassword,
                // so later checks in this process use it even if the key is removed.
                if (prefs.contains("parental_contorl")) {
                    Config.parentalPassword = prefs.getString("parental_contorl", null);
                }

                // An exact, case-sensitive match opens the parental settings and closes the gate.
                // Otherwise an error dialog opens on top and the password dialog stays so the user
                // can retry.
                if (ed_password.getText().toString().equals(Config.parentalPassword)) {
                    Intent intent = new Intent(SettingsMenuActivity.this, ParentalControlActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                } else {
                    showMessageDialog("Password is incorrect!");
                }
            }
        });
        dialog.show();
    }

    //MESSAGE DIALOG
    private void showMessageDialog(String message) {

        // Generic one-button notice used for every confirmation and error on this screen. Each
        // call creates a new dialog, so it can appear on top of a dialog that is still open.
        LayoutInflater inflater = LayoutInflater.from(context);
        final View message_dialog_view = inflater.inflate(R.layout.xcip_dialog_single_btn, null);
        final AlertDialog message_dialog = new AlertDialog.Builder(context).create();

        Window window = message_dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));

        message_dialog.setView(message_dialog_view);
        TextView txt_title_xd = (TextView) message_dialog_view.findViewById(R.id.txt_title_xd);
        // The whole message goes into the layout's title text view. Multi-line text such as the
        // support details keeps its line breaks.
        txt_title_xd.setText(message);
        Button button_yes = (Button) message_dialog_view.findViewById(R.id.button_yes);
        button_yes.setText("OK");
        button_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                message_dialog.dismiss();
            }
        });
        message_dialog.show();
    }

    /**
     * Working state for the EPG time-shift dialog. The hours value holds the total in steps of
     * 0.5, and the minutes value holds 0, 30 or -30 with the same sign as the hours.
     */
    String timeShiftHourText = null;
    String timeShiftMinuteText = null;
    double timeShiftHours = 0;
    double timeShiftMinutes = 0;

    /**
     * Set by the Auto button and cleared by plus or minus. While it is true, Close leaves the
     * stored values untouched.
     */
    boolean autoTimeShift = false;

    //EPG TIMESHIFT
    private void showEpgTimeshiftDialog() {

        // Reloads the saved shift on every open, so edits abandoned without Close are discarded. A
        // stored hour value with no minutes value loads as whole hours with 0 minutes.
        if (prefs.contains("timeShiftHR")) {
            timeShiftHourText = (prefs.getString("timeShiftHR", null));
            // The saved half hour is held in the minutes and added back below, so saved "1" and
            // "30" load as 1.5, and + then gives 2.0.
            timeShiftHours = Integer.parseInt(timeShiftHourText);

            // Both values are parsed with Integer.parseInt, so each stored value must be a plain
            // integer string such as "-1" or "30".
            if (prefs.contains("timeShiftMin")) {
                timeShiftMinuteText = (prefs.getString("timeShiftMin", null));
                timeShiftMinutes = Integer.parseInt(timeShiftMinuteText);
                // The division is done in double, so 30/60 adds 0.5 and -30/60 adds -0.5, turning
                // saved "-1" and "-30" back into -1.5.
                timeShiftHours = timeShiftHours + timeShiftMinutes / 60;
            } else {
                timeShiftMinuteText = "0";
                timeShiftMinutes = Integer.parseInt(timeShiftMinuteText);
            }
        } else {
            // With nothing saved, the shift starts at 0 Hr 0 Min.
            timeShiftHourText = "0";
            timeShiftHours = Integer.parseInt(timeShiftHourText);

            timeShiftMinuteText = "0";
            timeShiftMinutes = Integer.parseInt(timeShiftMinuteText);
        }

        LayoutInflater inflater;
        inflater = LayoutInflater.from(context);
        final View dialogview = inflater.inflate(R.layout.xciptv_dialog_epg_timeshift, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));

        dialog.setView(dialogview);

        TextView txt_player_selected = (TextView) dialogview.findViewById(R.id.txt_player_selected);
        final TextView txt_title = (TextView) dialogview.findViewById(R.id.txt_title);
        // (int) truncates toward zero and the minutes are shown without their sign, so 1.5 shows
        // "1 Hr 30 Min", -1.5 shows "-1 Hr 30 Min" and -0.5 shows "-0 Hr 30 Min".
        txt_title.setText(String.valueOf((timeShiftHours < 0 && timeShiftHours > -1 ? "-" : "") + ((int) timeShiftHours) + " Hr " + String.valueOf(Math.abs((int) timeShiftMinutes)) + " Min"));

        // Auto delegates to Config.applyAutoTimeShift and then shows the hour and minute values
        // read back from preferences, displayed as stored. The working fields are not updated.
        Button btnAuto = (Button) dialogview.findViewById(R.id.btn_auto);
        btnAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                autoTimeShift = true;
                // Passes the literal "yes" as the second argument.
                Config.applyAutoTimeShift(context, "yes");
                txt_title.setText(prefs.getString("timeShiftHR", null) + " Hr " + prefs.getString("timeShiftMin", null) + " Min");
            }
        });

        // Each press moves the shift back by half an hour, then recomputes the minutes from the
        // fractional part and redraws the title.
        Button btnMinus = (Button) dialogview.findViewById(R.id.btn_minus);
        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                autoTimeShift = false;
                // Example: from 0, minus gives -0.5. -0.5 % 1 is -0.5, which is non-zero and
                // negative, so minutes become -30 and the title reads "-0 Hr 30 Min".
                timeShiftHours = (timeShiftHours - 0.5);

                // A non-zero remainder means a half hour. Because Java's % keeps the sign of the
                // dividend, -1.5 % 1 is -0.5, and the sign check below sets minutes to -30 for
                // negative shifts.
                if ((timeShiftHours % 1) != 0) {
                    if (timeShiftHours >= 0) {
                        timeShiftMinutes = 30;
                    } else {
                        timeShiftMinutes = -30;
                    }
                } else {
                    timeShiftMinutes = 0;
                }
                txt_title.setText(String.valueOf((timeShiftHours < 0 && timeShiftHours > -1 ? "-" : "") + ((int) timeShiftHours) + " Hr " + String.valueOf(Math.abs((int) timeShiftMinutes)) + " Min"));
            }
        });

        // Mirror image of minus: from -0.5, plus gives 0.0, the remainder is 0, and minutes reset
        // to 0, so the title reads "0 Hr 0 Min".
        Button btnAdd = (Button) dialogview.findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                autoTimeShift = false;
                // There is no upper or lower bound. Repeated presses keep moving the shift by 0.5.
                timeShiftHours = (timeShiftHours + 0.5);

                if ((timeShiftHours % 1) != 0) {
                    if (timeShiftHours >= 0) {
                        timeShiftMinutes = 30;
                    } else {
                        timeShiftMinutes = -30;
                    }
                } else {
                    timeShiftMinutes = 0;
                }
                txt_title.setText(String.valueOf((timeShiftHours < 0 && timeShiftHours > -1 ? "-" : "") + ((int) timeShiftHours) + " Hr " + String.valueOf(Math.abs((int) timeShiftMinutes)) + " Min"));
            }
        });

        // Close is the only way the manual value is saved. Dismissing the dialog by other means
        // keeps the previous stored shift.
        Button btnClose = (Button) dialogview.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // After Auto, the values written by Config.applyAutoTimeShift are kept, so Close
                // only dismisses.
                if (autoTimeShift) {
                    dialog.dismiss();
                } else {

                    SharedPreferences.Editor editor = prefs.edit();
                    // Hours are stored truncated and minutes keep their sign, so -1.5 is saved as
                    // "-1" and "-30", and -0.5 as "0" and "-30". The loader above adds them back
                    // to the same total.
                    editor.putString("timeShiftHR", String.valueOf(((int) timeShiftHours)));
                    editor.putString("timeShiftMin", String.valueOf(((int) timeShiftMinutes)));
                    editor.apply();
                    editor.commit();
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

}
