// Stand-in for ShareSDK's cn.sharesdk.sina.weibo.SinaWeibo platform, written for the
// PowerPlate project (not the vendor's code): only its NAME, which the app
// passes to ShareSDK.getPlatform.
package cn.sharesdk.sina.weibo;

public final class SinaWeibo {

    public static final String NAME = "SinaWeibo";

    private SinaWeibo() {
    }
}
