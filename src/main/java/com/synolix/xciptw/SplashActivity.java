/*
 * Decides the first screen at launch. onCreate reads the current account from AccountStore.
 * Without one it goes straight to the accounts screen. Otherwise it starts AppSettingsTask, whose
 * onPostExecute starts LoginTask, so the vendor settings are committed before the panel sign-in
 * begins. LoginTask leaves auth and loginMessage in the activity's fields for its own
 * onPostExecute, which either opens the home screen or shows the dialog whose OK leads to the
 * accounts screen. Both tasks write into the one SharedPreferences file named by
 * Config.PACKAGE_NAME.
 */
package com.synolix.xciptw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synolix.xciptw.crypto.UrlEncoder;
import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.model.Account;
import com.synolix.xciptw.util.Config;
import com.synolix.xciptw.util.HttpFetcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher. With no current account it opens the saved accounts screen. Otherwise it stores this
 * app's settings from the vendor API, signs in to the panel and stores the account's details, then
 * opens the home screen. A refused sign-in shows the panel's message and opens the accounts screen.
 */
public class SplashActivity extends Activity {
    /**
     * The activity itself, used as the Context for the preferences, the account store and the
     * dialog.
     */
    Context context = this;
    SharedPreferences prefs;
    AccountStore localDatabase;
    /**
     * Its values are still in UrlEncoder form here; LoginTask decodes each one only when it builds
     * the sign-in request.
     */
    Account account;

    /** Set by LoginTask: the panel's "auth" ("1" signed in) and its message. */
    private String auth;
    private String loginMessage;

    // ------------------------------------------------------------------------------------------------------------- //
    // onCreate()
    // ------------------------------------------------------------------------------------------------------------- //
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        prefs = context.getSharedPreferences(Config.PACKAGE_NAME, Context.MODE_PRIVATE);
        localDatabase = new AccountStore(context);
        // Read once; LoginTask reads this field later, so it must be set before AppSettingsTask
        // starts.
        account = localDatabase.getAccount();

        // The return matters: finish() does not end onCreate, and without it the tasks would start
        // and LoginTask would read from a null account.
        if (account == null) {
            Intent usersIntent = new Intent(SplashActivity.this, UsersHistoryActivity.class);
            startActivity(usersIntent);
            finish();
            return;
        }
        // Only the first task starts here; it starts the second from its onPostExecute on the main
        // thread.
        new AppSettingsTask().execute();
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // showMessageDialog() - the message of a refused sign-in; OK opens the accounts screen
    // ------------------------------------------------------------------------------------------------------------- //
    private void showMessageDialog(String message) {
        final LayoutInflater factory = LayoutInflater.from(context);
        // Inflated with no parent; the AlertDialog takes the view through setView below.
        final View textEntryView = factory.inflate(R.layout.xcip_dialog_single_btn, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        dialog.setView(textEntryView);

        TextView messageText = textEntryView.findViewById(R.id.txt_title_xd);
        Button btn_Yes = textEntryView.findViewById(R.id.button_yes);
        messageText.setText(message);

        btn_Yes.setText("OK");
        btn_Yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before finish() so its window is not left attached to a
                // finishing activity.
                dialog.dismiss();
                Intent usersIntent = new Intent(SplashActivity.this, UsersHistoryActivity.class);
                startActivity(usersIntent);
                finish();
            }
        });
        dialog.show();
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // 1. AppSettingsTask - this app's settings from the vendor API
    // ------------------------------------------------------------------------------------------------------------- //
    private class AppSettingsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            // Fixed vendor endpoint; it carries no account values, so the request is the same for
            // any account.
            String fetchURL = Config.API_URL + "ApiIPTV.php?tag=appsettings";
            Log.d("XCIPTV_TAG", fetchURL);

            String jsonStr = new HttpFetcher().fetch(fetchURL);
            try {
                // Each getString throws when its key is missing, which skips commit. So either all
                // thirteen values are stored, or none are and the previous ones stay.
                JSONObject jsonObject = new JSONObject(jsonStr);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("appid", jsonObject.getString("appid"));
                editor.putString("customerid", jsonObject.getString("customerid"));
                editor.putString("appname", jsonObject.getString("appname"));
                editor.putString("expire", jsonObject.getString("expire"));
                editor.putString("status_app", jsonObject.getString("status_app"));
                editor.putString("support_email", jsonObject.getString("support_email"));
                editor.putString("support_phone", jsonObject.getString("support_phone"));
                editor.putString("btn_live", jsonObject.getString("btn_live"));
                editor.putString("btn_epg", jsonObject.getString("btn_epg"));
                editor.putString("btn_vod", jsonObject.getString("btn_vod"));
                editor.putString("btn_series", jsonObject.getString("btn_series"));
                editor.putString("btn_radio", jsonObject.getString("btn_radio"));
                editor.putString("btn_catchup", jsonObject.getString("btn_catchup"));
                // commit writes synchronously, which is fine on this background thread and puts
                // the values on disk before LoginTask starts.
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs even when the settings fetch or parse failed, so sign-in does not wait on the
            // vendor reply being usable.
            new LoginTask().execute();
        }
    }

    // ------------------------------------------------------------------------------------------------------------- //
    // 2. LoginTask - signs in to the panel with the current account
    // ------------------------------------------------------------------------------------------------------------- //
    private class LoginTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            // Reset on every run, so a failed fetch or an unparsable reply leaves "0" and the
            // connection message for onPostExecute.
            auth = "0";
            loginMessage = "Unable to connect to the server.";
            // Each stored value is decoded first. With server S, username U and password P, the
            // request is S/player_api.php?username=U&password=P.
            String url = UrlEncoder.decrypt(account.getServerUrl()) + "/player_api.php?username=" + UrlEncoder.decrypt(account.getUsername()) + "&password=" + UrlEncoder.decrypt(account.getPassword());
            // log the endpoint without credentials
            Log.d("XCIPTV_TAG", url.substring(0, url.indexOf("?username=")));

            String jsonStr = new HttpFetcher().fetch(url);
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                JSONObject userInfo = jsonObject.getJSONObject("user_info");
                // message is read before auth. A user_info without auth therefore still leaves the
                // panel's own message while auth stays "0".
                loginMessage = userInfo.getString("message");
                auth = userInfo.getString("auth");
                // Details are stored only for a successful sign-in; a refusal leaves the values
                // already in prefs untouched.
                if (auth.equals("1")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("message", loginMessage);
                    editor.putString("is_trial", userInfo.getString("is_trial"));
                    editor.putString("max_connections", userInfo.getString("max_connections"));
                    // A JSON null (no expiry) is stored as the text "null", as the settings screen expects.
                    editor.putString("exp_date", userInfo.getString("exp_date"));
                    editor.putString("status_acc", userInfo.getString("status"));
                    // Read last. When server_info is missing, the exception skips commit even
                    // though auth is already "1", so the home screen opens with whatever details
                    // prefs already held.
                    editor.putString("timezone", jsonObject.getJSONObject("server_info").getString("timezone"));
                    // The default is written only when no format is stored yet, so a format chosen
                    // elsewhere is never overwritten.
                    if (!prefs.contains("streamFormat")) {
                        editor.putString("streamFormat", "ts");
                    }
                    editor.commit();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Only the exact text "1" opens the home screen. "0", any other value and a failed
            // request all show loginMessage.
            if (auth.equals("1")) {
                Intent homeIntent = new Intent(SplashActivity.this, CategoriesActivity.class);
                startActivity(homeIntent);
                finish();
            } else {
                showMessageDialog(loginMessage);
            }
        }
    }
}
