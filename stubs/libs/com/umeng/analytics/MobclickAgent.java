// Stand-in for Umeng analytics' com.umeng.analytics.MobclickAgent, written for
// the PowerPlate project (not the vendor's code). It has only the members the
// app calls. Analytics do nothing here: every body is deliberately empty, no
// event is recorded or sent anywhere.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(String pageName) {
    }

    public static void onPageEnd(String pageName) {
    }

    public static void onKillProcess(Context context) {
    }
}
