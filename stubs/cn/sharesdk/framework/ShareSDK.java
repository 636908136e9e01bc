// Stand-in for ShareSDK (a sign-in and share service that can't be had here): the registry of
// the three platforms the app signs in with.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {
    private static Platform[] platforms;

    public static void initSDK(Context context) {
        platforms = new Platform[]{new SinaWeibo(context), new QQ(context), new Wechat(context)};
    }

    public static Platform[] getPlatformList() {
        return platforms;
    }

    public static Platform getPlatform(Context context, String name) {
        if (platforms != null) {
            for (Platform p : platforms) {
                if (p.getName().equals(name)) {
                    return p;
                }
            }
        }
        return null;
    }
}
