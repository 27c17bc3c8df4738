/*
 * Lists saved accounts from AccountStore, adds new ones through a dialog, and on tapping an entry
 * offers to remove it or log in with it. loadUsers copies each UserEntry into a string map, builds
 * a fresh UsersAdapter and binds it to the static list view; adding and removing both reload
 * through refreshUsers. The adapter's getView installs the list's item-click listener, which
 * stores the tapped row's username, password and server in activity fields before opening the
 * remove dialog. UserLoginTask later reads those fields, so a row must be tapped before a login
 * can run.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synolix.xciptw.crypto.UrlEncoder;
import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.model.UserEntry;
import com.synolix.xciptw.util.AppUtils;
import com.synolix.xciptw.util.Config;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class UsersHistoryActivity extends Activity {
    Button addButton;
    Context context = this;
    AlertDialog removeDialog;
    SharedPreferences prefs;
    AccountStore database;
    /**
     * Static so the inner adapter can attach its click listener to it; each onCreate reassigns it
     * to the current layout's list.
     */
    static ListView userListView;
    ProgressBar progressBar;

    JSONArray usersJson;
    ArrayList<HashMap<String, String>> userList;
    ArrayList<UserEntry> users = new ArrayList<UserEntry>();
    private String selectedUsername;
    private String selectedPassword;
    private String selectedServer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usermanager);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        prefs = context.getSharedPreferences(Config.PACKAGE_NAME, Context.MODE_PRIVATE);
        database = new AccountStore(this);
        userListView = findViewById(R.id.listView);
        addButton = (Button) findViewById(R.id.btn_add);
        // The list is filled before the add button gets its listener, so saved accounts show as
        // soon as the layout appears.
        loadUsers();
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                showAddUserDialog();
            }
        });


    }

    /**
     * Rebuilds every list from the database on each call and installs a new adapter, so the screen
     * matches the store after each add or remove; an empty store gives an adapter with zero rows.
     */
    private void loadUsers() {
        usersJson = new JSONArray();
        // The old list object is emptied, then the field is pointed at whatever getUsers returns.
        users .clear();
        this.users = this.database.getUsers();


        // we'll be filling this array.

        userList = new ArrayList<HashMap<String, String>>();

        // use a loop to put all the required values in the first array.
        // we use a loop because at no stage
        // will we know how many entries we need.


        for (int i = 0; i < this.users.size(); i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            // These five keys are the ones UsersAdapter and its click listener read back; the
            // values keep the stored, encoded form.
            map.put("id", this.users.get(i).getId());
            map.put("name", this.users.get(i).getName());
            map.put("username", this.users.get(i).getUsername());
            map.put("password", this.users.get(i).getPassword());
            map.put("server", this.users.get(i).getServer());
            userList.add(map);
        }
        // convert the list of users into a JSON array.
        usersJson = new JSONArray(userList);
        UsersHistoryActivity.UsersAdapter adapter = new UsersHistoryActivity.UsersAdapter(context, userList);
        UsersHistoryActivity.userListView.setAdapter(adapter);
        // Each reload moves the list back to its first row.
        UsersHistoryActivity.userListView.setSelection(0);

    }

    /**
     * A new dialog is built on every click, so the fields always start empty.
     */
    private void showAddUserDialog() {
        LayoutInflater li = LayoutInflater.from(context);
        View dialogView = li.inflate(R.layout.xciptv_dialog_usermanagement, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // Semi-transparent black window background behind the dialog layout.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
        dialog.setView(dialogView);


        final EditText editTextName = (EditText) dialogView.findViewById(R.id.ed_name);
        final EditText editTextUsername = (EditText) dialogView.findViewById(R.id.ed_username);
        final EditText editTextPassword = (EditText) dialogView.findViewById(R.id.ed_password);
        final EditText editTextServer = (EditText) dialogView.findViewById(R.id.ed_server);

        Button add = (Button) dialogView.findViewById(R.id.btn_add);
        Button cancel = (Button) dialogView.findViewById(R.id.btn_cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Fields are checked in the order name, username, password, server, and only the
                // first empty one gets an error; nothing is saved until all four are non-empty.
                // TextUtils.isEmpty checks length only, so text made of spaces passes.
                if (TextUtils.isEmpty(editTextName.getText().toString())) {
                    editTextName.setError("Name is Empty");
                } else if (TextUtils.isEmpty(editTextUsername.getText().toString())) {
                    editTextUsername.setError("Username is Empty");
                } else if (TextUtils.isEmpty(editTextPassword.getText().toString())) {
                    editTextPassword.setError("Password is Empty");
                } else if (TextUtils.isEmpty(editTextServer.getText().toString())) {
                    editTextServer.setError("Server name is Empty");
                } else {
                    // Each value goes through UrlEncoder.encrypt before storing, matching the
                    // UrlEncoder.decrypt calls used when rows are drawn.
                    database.addUser(UrlEncoder.encrypt(editTextName.getText().toString()), UrlEncoder.encrypt(editTextUsername.getText().toString()), UrlEncoder.encrypt(editTextPassword.getText().toString()), UrlEncoder.encrypt(editTextServer.getText().toString()));
                    dialog.dismiss();
                    // Reloading after the insert makes the new entry appear at once.
                    refreshUsers();
                }
            }
        });

        dialog.show();
    }

    /**
     * name is the encoded name taken from the row map and is handed unchanged to removeUser. The
     * dialog is kept in a field because UserLoginTask dismisses it once saving finishes.
     */
    private void showRemoveDialog(String name) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.xciptv_dialog_user_remove, null);
        removeDialog = new AlertDialog.Builder(context).create();
        removeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
        removeDialog.setView(dialogView);
        Button remove = (Button) dialogView.findViewById(R.id.btn_remove);
        Button cancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        Button btn_login = (Button) dialogView.findViewById(R.id.btn_login);

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                removeDialog.dismiss();
            }
        });

        remove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // After removal the list is reloaded so the deleted entry disappears.
                database.removeUser(name);
                removeDialog.dismiss();
                refreshUsers();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                removeDialog.dismiss();
            }
        });
        btn_login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Login uses the selectedUsername, selectedPassword and selectedServer fields set
                // by the item click that opened this dialog.
                new UsersHistoryActivity.UserLoginTask().execute();
            }
        });

        removeDialog.show();
    }

    private void refreshUsers() {
        loadUsers();
    }
    /**
     * Clears preferences on the UI thread, saves the selected account on a background thread, then
     * back on the UI thread closes the dialog, broadcasts "finish_alert_login", starts
     * SplashActivity and finishes this activity.
     */
    private class UserLoginTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppUtils.clearPreferences(context);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // When Config.useServer is anything other than "yes", the literal "noserver" is stored
            // in place of the selected server.
            if(Config.useServer.equals("yes")) {
                database.saveAccount(selectedUsername, selectedPassword, selectedServer);
            } else {
                database.saveAccount(selectedUsername,selectedPassword, "noserver");
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            removeDialog.dismiss();
            // The broadcast goes out before SplashActivity starts, so receivers registered for
            // this action are notified first.
            sendBroadcast(new Intent("finish_alert_login"));
            Intent intent = new Intent(UsersHistoryActivity.this, SplashActivity.class);
            startActivity(intent);
            finish();
        }

    }
    /**
     * Inner, non-static class so its click listener can write the activity's selected fields and
     * call showRemoveDialog.
     */
    public class UsersAdapter extends BaseAdapter {
        Context context;
        @Override
        public Object getItem(int position) {
            return getItemName(position);
        }

        ArrayList<HashMap<String, String>> users;
        LayoutInflater inflater;
        HashMap<String, String> currentItem = new HashMap<String, String>();

        public UsersAdapter(Context context, ArrayList<HashMap<String, String>> users) {
            this.context = context;
            this.users = users;
        }

        @Override
        public int getCount() {
            return users.size();
        }

        public String getItemName(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.activity_usermanager_item, parent, false);
            // currentItem is shared adapter state; each getView call and each click overwrites it.
            currentItem = users.get(position);

            TextView txtTitle = (TextView) row.findViewById(R.id.txt_name);
            TextView txtUserServer = (TextView) row.findViewById(R.id.txt_url);

            // Name and server are stored encoded, so they are decoded only for display.
            txtTitle.setText(UrlEncoder.decrypt(currentItem.get("name")));
            txtUserServer.setText(UrlEncoder.decrypt(currentItem.get("server")));

            // Every getView call replaces the list-wide listener with an equal one. Its position
            // parameter shadows the outer one, so it reads the tapped row, not the row being
            // drawn.
            userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    currentItem = users.get(position);
                    // The values stay encoded here, and UserLoginTask saves them as they are.
                    selectedUsername = currentItem.get("username");
                    selectedPassword = currentItem.get("password");
                    selectedServer = currentItem.get("server");
                    showRemoveDialog(currentItem.get("name"));
                    Log.d("XCIPTV_TAG", "------------------------" + UrlEncoder.decrypt(currentItem.get("server")));
                    Log.d("XCIPTV_TAG", "------------------------" + UrlEncoder.decrypt(currentItem.get("username")));


                }
            });


            return row;
        }

    }
}
