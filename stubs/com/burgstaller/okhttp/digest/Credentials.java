/*
 * Stand-in for okhttp-digest's Credentials (outside library; com.burgstaller:okhttp-digest is not
 * served at the versions tried). Called members only: a user name and password pair.
 */
package com.burgstaller.okhttp.digest;

public class Credentials {

    private final String userName;
    private final String password;

    public Credentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
