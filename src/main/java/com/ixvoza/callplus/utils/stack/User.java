package com.ixvoza.callplus.utils.stack;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.URI;

/**
 *
 * @param <T> the type to represent the user
 */
public class User<T> {

    private final String username;
    private final T user;
    private final T smsModeUser;

    public User(String username, T user, T smsModeUser) {
        this.username = username;
        this.user = user;
        this.smsModeUser = smsModeUser;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * The representation of the user which is used by the stack APIs
     *
     * @return the user
     */
    public T getUser() {
        return user;
    }

    /**
     * The SMS representation of the user
     *
     * @return the SMS user
     */
    public T getSmsModeUser() {
        return smsModeUser;
    }

    /**
     * Only URI is supported. The array serves only as a type token and its contents are ignored,
     * and null or any other array type throws UnsupportedOperationException. Before stack setup is
     * completed, both representations are null while the username is kept.
     */
    public static <E> User<E> createUser(String username, E[] type) {
        User<E> result;
        if (!(type instanceof URI[]))
            throw new UnsupportedOperationException("UserType " + (type == null ? "null" : type.getClass().getName()) + " not supported");

        if (StackUtils.isStackSetupCompleted()) {
            URI witUser = COMLibApp.uri().builder(username).build();
            // The SMS form is derived from the same URI by converting it to the SMS schema.
            URI witSmsUser = COMLibApp.uri().utils().convertURI(witUser, URI.Schema.SCHEMA_SMS);

            result = new User<>(username, (E) witUser, (E) witSmsUser);
        } else {
            result = new User<>(username, null, null);
        }
        return result;
    }

    public static User<URI> createWitUser(String username) {
        return createUser(username, new URI[0]);
    }

    /**
     * A null uri throws NullPointerException.
     */
    public static User<URI> createWitUser(URI uri) {
        return createUser(uri.getUsername(), new URI[0]);
    }
}
