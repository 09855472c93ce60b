// Stand-in for ShareSDK's PlatformActionListener (cn.sharesdk.framework), not the original:
// a small replacement written from this app's callers. Hears how a share ended.
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
