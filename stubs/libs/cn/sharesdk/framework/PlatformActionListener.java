// Stand-in for ShareSDK's cn.sharesdk.framework.PlatformActionListener,
// written for the PowerPlate project (not the vendor's code): the three
// callbacks LoginActivity implements.
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable t);

    void onCancel(Platform platform, int action);
}
