// Stand-in for ShareSDK's one-key share (a share service that can't be had here): shares on the
// first registered platform at once, without a picker, and reports to the callback.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import java.util.HashMap;

public class OnekeyShare implements PlatformActionListener {
    private final HashMap<String, Object> params = new HashMap<>();
    private PlatformActionListener callback = this;
    private Context context;

    /**
     * In ShareSDK this turns off single sign-on through the platform's installed app during
     * authorisation. Here it only adds an "sso" entry to the params, which Platform.share copies
     * into the result without reading it.
     */
    public void disableSSOWhenAuthorize() {
        params.put("sso", false);
    }

    public void setSilent(boolean silent) {
        params.put("silent", silent);
    }

    public void setDialogMode() {
        params.put("dialogMode", true);
    }

    public void setTitle(String title) {
        params.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        params.put("titleUrl", titleUrl);
    }

    public void setText(String text) {
        params.put("text", text);
    }

    public void setImagePath(String imagePath) {
        params.put("imagePath", imagePath);
    }

    public void setImageUrl(String imageUrl) {
        params.put("imageUrl", imageUrl);
    }

    public void setUrl(String url) {
        params.put("url", url);
    }

    public void setSite(String site) {
        params.put("site", site);
    }

    public void setSiteUrl(String siteUrl) {
        params.put("siteUrl", siteUrl);
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void show(Context context) {
        this.context = context;
        Platform[] platforms = ShareSDK.getPlatformList();
        if (platforms == null || platforms.length == 0) {
            callback.onError(null, Platform.ACTION_SHARE, new IllegalStateException("ShareSDK not initialised"));
        } else {
            platforms[0].share(params, callback);
        }
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        toast("分享成功");
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        toast("分享失败");
    }

    @Override
    public void onCancel(Platform platform, int action) {
        toast("分享已取消");
    }

    private void toast(String text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }
}
