// Stand-in for ShareSDK's cn.sharesdk.tencent.qq.QQ platform, written for the
// PowerPlate project (not the vendor's code): only its NAME, which the app
// passes to ShareSDK.getPlatform.
package cn.sharesdk.tencent.qq;

public final class QQ {

    public static final String NAME = "QQ";

    private QQ() {
    }
}
