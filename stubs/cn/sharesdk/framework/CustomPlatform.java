// Stand-in for ShareSDK (a sign-in and share service that can't be had here): the base of
// platforms an app defines itself, which give no user info.
package cn.sharesdk.framework;

import android.content.Context;

public abstract class CustomPlatform extends Platform {
    protected CustomPlatform(Context context) {
        super(context);
    }
}
