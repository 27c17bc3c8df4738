package com.synolix.xciptw.model;

/**
 * A saved account of the accounts screen; name, username, password and server are in UrlEncoder
 * form.
 */
public class UserEntry {

    private String id;
    private String name;
    private String username;
    private String password;
    private String server;

    public UserEntry(String id, String name, String username, String password, String server) {
        this.id = id;
        this.name = name;
        this.username = username;
        this.password = password;
        this.server = server;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getServer() {
        return server;
    }
}
