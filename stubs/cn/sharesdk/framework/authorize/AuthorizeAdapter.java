// Stand-in for ShareSDK (a sign-in and share service that can't be had here): customises the
// authorize page; the app's subclass is named in its manifest.
package cn.sharesdk.framework.authorize;

import org.slf4j.LoggerFactory;

public abstract class AuthorizeAdapter {

    public abstract void onCreate();

    public void hideShareSDKLogo() {
        LoggerFactory.getLogger(AuthorizeAdapter.class).debug("authorize page without logo");
    }
}
