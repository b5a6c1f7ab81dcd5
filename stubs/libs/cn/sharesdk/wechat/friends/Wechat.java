// Stand-in for ShareSDK's cn.sharesdk.wechat.friends.Wechat platform, written for the
// PowerPlate project (not the vendor's code): only its NAME, which the app
// passes to ShareSDK.getPlatform.
package cn.sharesdk.wechat.friends;

public final class Wechat {

    public static final String NAME = "Wechat";

    private Wechat() {
    }
}
