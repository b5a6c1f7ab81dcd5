// Stand-in for Umeng push's com.umeng.message.PushAgent, written for the
// PowerPlate project (not the vendor's code). It has only the members the app
// calls. Push does nothing here: onAppStart() is deliberately empty, nothing
// is registered and no message ever arrives.
package com.umeng.message;

import android.content.Context;

public class PushAgent {

    private static final PushAgent INSTANCE = new PushAgent();

    private PushAgent() {
    }

    public static PushAgent getInstance(Context context) {
        return INSTANCE;
    }

    public void onAppStart() {
    }
}
