package com.synolix.xciptw.model;

/**
 * The current account, as stored: every value is in UrlEncoder form. The user id is the stored
 * username.
 */
public class Account {

    private String username;
    private String password;
    private String serverUrl;

    public Account(String username, String password, String serverUrl) {
        this.username = username;
        this.password = password;
        this.serverUrl = serverUrl;
    }

    public String getUserId() {
        return username;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
