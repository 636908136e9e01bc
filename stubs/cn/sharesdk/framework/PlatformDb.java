// Stand-in for ShareSDK (a sign-in and share service that can't be had here): the local account
// of one platform, kept in the app's preferences until it is removed.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformDb {
    private final SharedPreferences preferences;
    private final String platform;

    PlatformDb(Context context, String platform) {
        this.preferences = context.getSharedPreferences("ShareSDK", Context.MODE_PRIVATE);
        this.platform = platform;
    }

    /** Signs in this device's local account on the platform, as the platform's login page would. */
    void signIn() {
        preferences.edit()
                .putString(platform + ".userId", platform + "-local")
                .putString(platform + ".userName", platform + "用户")
                .putString(platform + ".userIcon", "")
                .apply();
    }

    void removeAccount() {
        preferences.edit()
                .remove(platform + ".userId")
                .remove(platform + ".userName")
                .remove(platform + ".userIcon")
                .apply();
    }

    public String getUserId() {
        return preferences.getString(platform + ".userId", null);
    }

    public String getUserName() {
        return preferences.getString(platform + ".userName", null);
    }

    public String getUserIcon() {
        return preferences.getString(platform + ".userIcon", null);
    }
}
