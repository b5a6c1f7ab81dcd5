// Stand-in for ShareSDK's OneKeyShare cn.sharesdk.onekeyshare.OnekeyShare,
// written for the PowerPlate project (not the vendor's code), with only the
// members the app calls. No share menu is shown and nothing is sent to any
// platform: show(Context) only keeps this share in OnekeyShare.lastShown, so a
// run or a test can read what was given to share and click the custom item
// ("Discover": the app's own publish screen) through customerLogoListener.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public class OnekeyShare {

    /** The last share shown (null until one is); read by runs and tests. */
    public static volatile OnekeyShare lastShown;

    // What the caller gave to share; read by runs and tests.
    public String title;
    public String titleUrl;
    public String text;
    public String comment;
    public String imageUrl;
    public View viewToShare;
    public boolean ssoDisabled;
    public Bitmap customerLogo;
    public String customerLogoLabel;
    public View.OnClickListener customerLogoListener;
    /** The context show(...) was called with. */
    public Context shownIn;

    public void disableSSOWhenAuthorize() {
        ssoDisabled = true;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setViewToShare(View viewToShare) {
        this.viewToShare = viewToShare;
    }

    /** Adds the app's own item to the share menu; its listener is kept. */
    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        this.customerLogo = logo;
        this.customerLogoLabel = label;
        this.customerLogoListener = listener;
    }

    public void show(Context context) {
        shownIn = context;
        lastShown = this;
    }
}
