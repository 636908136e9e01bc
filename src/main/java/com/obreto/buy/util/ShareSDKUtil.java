/*
 * Wraps ShareSDK for sharing item details and for third-party sign-in with Sina Weibo, QQ and
 * WeChat. init must run first, because it stores the Context that showShare, saveImg and authorize
 * read from the static field. showShare downloads the preview image to the cache directory, opens
 * the share dialog, and deletes the file in whichever result callback fires. Sign-in state is read
 * from each platform's stored auth data, and the user details are pushed to UserService when found
 * or cleared on logout.
 */
package com.obreto.buy.util;

import android.content.Context;

import cn.sharesdk.framework.CustomPlatform;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareCore;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.obreto.buy.R;
import com.obreto.buy.config.Config;
import com.obreto.buy.model.Detail;
import com.obreto.buy.model.EDetailType;
import com.obreto.buy.model.EItemType;
import com.obreto.buy.service.ActionService;
import com.obreto.buy.service.UserService;
import com.ya.utils.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ShareSDK 分享工具类
 *
 */
public class ShareSDKUtil {

    private final static Logger log = LoggerFactory.getLogger(ShareSDKUtil.class);

    /**
     * Set only by init and null until then, so every method that uses it needs init to have run.
     */
    private static Context context = null;

    /**
     * 第三方平台登陆类型
     */
    public static enum ELoginType {
        /**
         * 新浪微博登陆
         */
        T1,
        /**
         * QQ登陆
         */
        T2,
        /**
         * 微信登陆
         */
        T3,
        /**
         * 缺省
         */
        Unknown
    }

    /**
     * 初始化ShareSDK.
     */
    public static void init(Context cxt) {
        context = cxt;
        ShareSDK.initSDK(context);
    }

    /**
     * 初始化分享界面.
     */
    public static void showShare(final int type, final String detailKey, final Detail detail) {
        final OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();

        // 1. 非静默分享
        oks.setSilent(false);

        // 2. 分享对话框作为UI浮层
        oks.setDialogMode();

        // 3. 初始化分享标题和内容
        String url = Config.getShareDetailUrl(detailKey, detail.getType().toInt());

        // The share link is built from the detail key and the detail's own type. It is reused
        // below as the title link, the page URL and the site URL.
        oks.setTitle(detail.getTitle());
        oks.setTitleUrl(url);
        oks.setText(detailTxt(detail));

        // 图片先下载到缓存目录，分享结束后删除
        final String img = saveImg(detail.getImage());

        // 商品预览图
        oks.setImagePath(img);
        // The remote URL is set alongside the local path; when the download failed the path is
        // null and only the URL is left.
        oks.setImageUrl(detail.getImage());

        oks.setUrl(url);

        // The site name comes from the app_name string resource, read through the context stored
        // by init.
        oks.setSite(context.getString(R.string.app_name));
        oks.setSiteUrl(url);

        // 4. 分享结果回调
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i,
                                   HashMap<String, Object> hashMap) {
                // The result is passed on to the OnekeyShare instance before the share is
                // recorded.
                oks.onComplete(platform, i, hashMap);

                // The branch uses the caller's type argument, not the detail's type: ITEM_PRODUCT
                // records a product share, and any other value records a space share.
                if (type == EItemType.ITEM_PRODUCT.toInt()) {
                    ActionService.shareProduct(detailKey);
                } else {
                    ActionService.shareSpace(detailKey);
                }

                // The cached image is removed in all three outcomes; rmFile ignores a null path,
                // so a failed download needs no special case.
                rmFile(img);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                oks.onError(platform, i, throwable);

                rmFile(img);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                oks.onCancel(platform, i);

                rmFile(img);
            }
        });

        // 分享
        oks.show(context);
    }

    /**
     * 取商品的文本
     */
    private static String detailTxt(final Detail dt) {
        // Picks the share text in this order: the detail's own text, else the content of the first
        // TEXT entry in its contents, else the title. A found TEXT entry is returned as is, even
        // if its content is null.
        String s = dt.getText();
        if (s == null) {
            List<Detail.Content> dc = dt.getContents();
            if (dc != null && dc.size() > 0) {
                for (Detail.Content c : dc) {
                    if (c.getType() == EDetailType.TEXT) {
                        return c.getContent();
                    }
                }
            }
            s = dt.getTitle();
        }
        return s;
    }

    /**
     * 保存图片
     */
    private static String saveImg(String url) {
        // Returns the absolute path of the saved copy, or null when no bytes came back or writing
        // failed; a write failure is logged.
        String s = null;
        byte[] bytes = HttpUtils.getBytes(url, false);
        if (bytes != null) {
            try {
                File dir = context.getCacheDir();
                // The file name is the part after the last slash, so a URL ending in /img/a.jpg
                // gives a.jpg. A URL without a slash uses the whole string, and two images with
                // the same last segment write to the same file.
                File file = new File(dir, url.substring(url.lastIndexOf('/') + 1));
                OutputStream out = new FileOutputStream(file);

                try {
                    out.write(bytes);
                    out.flush();
                } finally {
                    // Closing in finally releases the stream even when write or flush throws; that
                    // exception then reaches the outer catch and no path is returned.
                    out.close();
                }
                s = file.getAbsolutePath();
            } catch (Exception e) {
                log.warn("Exception!" + e.toString(), e);
            }
        }
        return s;
    }

    /**
     * 删除文件
     */
    private static void rmFile(String f) {
        if (f != null) {
            try {
                File file = new File(f);
                file.delete();
            } catch (Exception e) {
                log.warn("Exception!" + e.toString(), e);
            }
        }
    }

    /**
     * 获取登陆类型.
     *
     * @param name
     * @return
     */
    private static ELoginType loginType(String name) {
        // Maps the platform name to T1 for Sina Weibo, T2 for QQ and T3 for WeChat, and to Unknown
        // for any other name.
        return name.equals(SinaWeibo.NAME)
                ? ELoginType.T1 : name.equals(QQ.NAME)
                ? ELoginType.T2 : name.equals(Wechat.NAME)
                ? ELoginType.T3 : ELoginType.Unknown;
    }

    /**
     * 取第三方(新浪，QQ, 微信）登陆的信息
     */
    private static Map<String, String> getInfoFromDB(Platform platform) {
        PlatformDb platDB = platform.getDb();
        Map<String, String> res = new HashMap<>();

        // The type entry is the enum constant's name, for example T2 for QQ; the other three
        // values come from the platform's stored account data.
        res.put("type", loginType(platform.getName()).toString());
        res.put("userId", platDB.getUserId());
        res.put("userName", platDB.getUserName());
        res.put("userIcon", platDB.getUserIcon());

        // 打印认证平台，不输出令牌等认证数据.
        log.warn("认证信息:" + platform.getName());

        return res;
    }

    /**
     * 返回当前已认证的第三方(新浪，QQ, 微信）信息. key: type ; userId;
     * userName; userIcon.
     *
     * @return
     */
    public static Map<String, String> getAuthorizeInfo() {
        Map<String, String> rt = null;
        // Picks the first platform that is not a custom one, can supply user info and holds valid
        // auth, then sends its details to UserService and returns them. A null result means no
        // such platform was found, and UserService is then not called.
        Platform[] tmp = ShareSDK.getPlatformList();
        if (tmp != null) {
            for (final Platform p : tmp) {
                String name = p.getName();

                // 判断指定平台是否已经完成授权
                if (!(p instanceof CustomPlatform)
                        && ShareCore.canGetUserInfo(p.getContext(), name) && p.isAuthValid()) {
                    rt = getInfoFromDB(p);
                    UserService.updtUserInfo(rt);

                    break;
                }
            }
        }
        return rt;
    }

    /**
     * 第三方(新浪，QQ, 微信）认证.
     */
    public static interface AuthorizeListener {
        /**
         * 认证失败回调.
         *
         * @param isLogin 是否为从登陆页面进入的.
         * @param error   失败原因.
         */
        public void onFailure(boolean isLogin, Exception error);

        /**
         * 认证成功回调.
         *
         * @param userInfo 第三方用户信息. key: type ; userId; userName; userIcon.
         */
        public void onSuccess(Map<String, String> userInfo);
    }

    /**
     * 认证.
     *
     * @param platformName 平台名称
     */
    public static void authorize(final String platformName,
                                 final AuthorizeListener listener) {
        // The platform is looked up with the context stored by init.
        Platform plat = ShareSDK.getPlatform(context, platformName);
        if (plat == null) {
            log.warn("不支持的平台:" + platformName);
            // Every failure from this method, including this unsupported-platform case, passes
            // false for isLogin.
            listener.onFailure(false, new Exception("不支持的第三方认证平台:" + platformName));
        } else {
            // If auth is already valid, onSuccess is called at once on the caller's thread and no
            // sign-in flow starts.
            if (plat.isAuthValid()) {
                listener.onSuccess(getInfoFromDB(plat));
            } else {
                plat.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                        // A completed action still counts as a failure unless the platform now
                        // reports valid auth.
                        if (platform.isAuthValid()) {
                            listener.onSuccess(getInfoFromDB(platform));
                        } else {
                            String s = "第三方平台" + platformName + "认证未成功.";
                            log.warn(s);
                            listener.onFailure(false, new Exception(s));
                        }
                    }

                    @Override
                    public void onError(Platform platform, int action, Throwable throwable) {
                        String s = "第三方平台" + platformName + "认证异常";
                        log.warn(s, throwable);
                        listener.onFailure(false, new Exception(s, throwable));
                    }

                    @Override
                    public void onCancel(Platform platform, int action) {
                        String s = "第三方平台" + platformName + "认证取消";
                        log.warn(s);
                        listener.onFailure(false, new Exception(s));
                    }
                });

                // Starts the sign-in flow; the outcome arrives only through the listener set just
                // above, so it has to be registered before this call.
                plat.authorize();
            }
        }
    }

    /**
     * 注销第三方(新浪，QQ, 微信）登陆.
     */
    public static void logout() {
        // Unlike getAuthorizeInfo, the loop does not stop at the first match. Every authorized
        // platform loses its account, and UserService.updtUserInfo(null) runs once per removed
        // account.
        Platform[] tmp = ShareSDK.getPlatformList();
        if (tmp != null) {
            for (final Platform p : tmp) {
                String name = p.getName();

                // 判断指定平台是否已经完成授权
                if (!(p instanceof CustomPlatform)
                        && ShareCore.canGetUserInfo(p.getContext(), name) && p.isAuthValid()) {
                    p.removeAccount(true);
                    UserService.updtUserInfo(null);
                }
            }
        }
    }

    /**
     * 判断是否已通过第三方(新浪，QQ, 微信）登陆.
     *
     * @return
     */
    public static boolean isLogined() {
        // Applies the same three tests as getAuthorizeInfo and logout, so it returns true exactly
        // when getAuthorizeInfo would find a platform.
        Platform[] tmp = ShareSDK.getPlatformList();
        if (tmp != null) {
            for (final Platform p : tmp) {
                String name = p.getName();

                // 判断指定平台是否已经完成授权
                if (!(p instanceof CustomPlatform)
                        && ShareCore.canGetUserInfo(p.getContext(), name) && p.isAuthValid()) {
                    return true;
                }
            }
        }
        return false;
    }
}
