// Stand-in for ShareSDK's one-key share (a share service that can't be had here): what a
// platform supports.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.CustomPlatform;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

public class ShareCore {
    /** Registered platforms give user info; the app's own custom platforms don't. */
    public static boolean canGetUserInfo(Context context, String platform) {
        Platform p = ShareSDK.getPlatform(context, platform);
        return p != null && !(p instanceof CustomPlatform);
    }
}
