// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (sign-in and sharing
// service), written for the PowerPlate project (not the vendor's code), with
// only the members the app calls. Nothing is contacted: the "accounts" on each
// platform are the ones a run or a test signs in with signIn(...) below, and
// Platform.showUser reports them. initSDK/stopSDK/removeCookieOnAuthorize have
// nothing to do here, so their bodies are empty.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ShareSDK {

    /** Accounts signed in on the stand-in, by platform name (e.g. QQ.NAME). */
    static final Map<String, PlatformDb> ACCOUNTS = new ConcurrentHashMap<>();

    private ShareSDK() {
    }

    public static void initSDK(Context context) {
    }

    public static void stopSDK(Context context) {
    }

    public static void removeCookieOnAuthorize(boolean remove) {
    }

    public static Platform getPlatform(String name) {
        return new Platform(name);
    }

    /**
     * Not part of the vendor API: for runs and tests. Signs the given account
     * in on the platform named platformName (QQ.NAME, Wechat.NAME or
     * SinaWeibo.NAME), so that Platform.showUser reports it through
     * onComplete. userGender is "m" or "f". A null userId signs the platform
     * out again (showUser then reports onCancel).
     */
    public static void signIn(String platformName, String userId, String userName,
            String userIcon, String userGender) {
        if (userId == null) {
            ACCOUNTS.remove(platformName);
        } else {
            ACCOUNTS.put(platformName, new PlatformDb(userId, userName, userIcon, userGender));
        }
    }
}
