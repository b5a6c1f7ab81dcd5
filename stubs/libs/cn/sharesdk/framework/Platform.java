// Stand-in for ShareSDK's cn.sharesdk.framework.Platform, written for the
// PowerPlate project (not the vendor's code), with only the members the app
// calls. showUser answers at once, on the caller's thread, from the account
// signed in with ShareSDK.signIn (LoginActivity's listener only posts to a
// Handler, so any thread would do).
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {

    /** Action code passed to the listener for showUser (user info request). */
    private static final int ACTION_USER_INFOR = 8;

    private final String name;
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The signed-in account's data; an empty one when nobody is signed in. */
    public PlatformDb getDb() {
        PlatformDb db = ShareSDK.ACCOUNTS.get(name);
        return db != null ? db : new PlatformDb(null, null, null, null);
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * The real one forgets the stored authorization so the next showUser asks
     * the user again; here the "user's answer" is whatever ShareSDK.signIn
     * set, so there is nothing to forget.
     */
    public void removeAccount(boolean removeCookie) {
    }

    /** Reports the signed-in account via onComplete, else onCancel. */
    public void showUser(String account) {
        if (listener == null) {
            return;
        }
        if (ShareSDK.ACCOUNTS.containsKey(name)) {
            // res is always empty here, while ShareSDK's own showUser passes the platform's user
            // fields in it.
            listener.onComplete(this, ACTION_USER_INFOR, new HashMap<String, Object>());
        } else {
            listener.onCancel(this, ACTION_USER_INFOR);
        }
    }
}
