/*
 * Holds the app's configuration as static state: app and data versions, the current data and
 * service base URLs and their alternate sets, loaded by init from private SharedPreferences and
 * written back by save. Setters compare new values with current ones and raise change flags, and
 * notifyDataChanged then calls the registered listeners and clears those flags. The URL getters
 * build JSON resource addresses by joining the data base URL, the data version and path segments.
 * Service URLs carry a rotating serial and a SHA-1 signature. init must run before save,
 * clearCache or any getter that relies on stored URLs.
 */
package com.obreto.buy.config;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;

import com.bumptech.glide.Glide;
import com.ya.utils.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class Config {
    private static final Logger log = LoggerFactory.getLogger(Config.class);

    /**
     * Read from the system property "buy.manifest.url" once at class load, with the default used
     * when it is unset; the hot-search, splash and splash-image URLs are derived from it by
     * cutting at its last slash.
     */
    public static final String MANIFEST_URL = System.getProperty("buy.manifest.url", "http://www.shop.example/data/manifest.json");

    public static final String USER_AGENT_STRING = "Gallery/1.0 (" + Build.MODEL + "; Android " + Build.VERSION.RELEASE + ") Mobile";

    /**
     * Both this and preferences are set only by init (or setContext), and save and clearCache
     * depend on them.
     */
    private static Activity context;
    private static SharedPreferences preferences;

    /**
     * Both versions default to 0 when nothing is stored; the change flags below are not persisted
     * by save.
     */
    private static int appVersion;
    private static int dataVersion;
    //检测是否App版本更新了
    private static boolean appVersionChanged = false;
    //检测是否数据版本更新了
    private static boolean dataVersionChanged = false;
    //检测是否数据连接更新了
    private static boolean dataUrlChanged = false;

    /**
     * setDataUrl makes sure this ends with '/', so the getters append path segments without a
     * separator; while it is null every data URL getter returns null.
     */
    private static String dataUrl;
    private static String serviceUrl;

    /**
     * The setters below copy lists into these sets and take the first list entry as the current
     * URL.
     */
    private static Set<String> dataUrls;
    private static Set<String> serviceUrls;

    public static void init(Activity ctxt) {
        context = ctxt;
        preferences = ctxt.getSharedPreferences("Config", Activity.MODE_PRIVATE);
        appVersion = preferences.getInt("appVersion", 0);
        dataVersion = preferences.getInt("dataVersion", 0);
        dataUrl = preferences.getString("dataUrl", null);
        dataUrls = preferences.getStringSet("dataUrls", null);
        serviceUrl = preferences.getString("serviceUrl", null);
        serviceUrls = preferences.getStringSet("serviceUrls", null);
    }

    public static void save() {
        // apply writes asynchronously; with SharedPreferences a null string or set removes its key
        // rather than storing a value.
        preferences.edit()
                .putInt("appVersion", appVersion)
                .putInt("dataVersion", dataVersion)
                .putString("dataUrl", dataUrl)
                .putString("serviceUrl", serviceUrl)
                .putStringSet("dataUrls", dataUrls)
                .putStringSet("serviceUrls", serviceUrls)
                .apply();
    }
    //-------数据变化通知函数-----------------
    public static boolean isDataChanged(){
        return dataVersionChanged||dataUrlChanged;
    }

    //-------App版本变化通知函数--------------
    public static boolean isAppVersionChanged(){
        return appVersionChanged;
    }

    /**
     * Created lazily, so this stays null until the first registration.
     */
    private static List<OnDataVersionChange> dataVersionChanges=null;
    /**
     * Listeners to drop after the next notification: once-only registrations plus removals
     * requested while listeners are being called.
     */
    private static List<OnDataVersionChange> dataVersionChangesRemove=null;
    /**
     * 0 means idle, 1 means listeners are being called, and 2 means queued removals are being
     * drained; notifyDataChanged also uses this object as its lock.
     */
    private static AtomicInteger dataVersionChangesProcing=new AtomicInteger(0);

    /**
     * 添加监听的注册函数
     * @param listener 数据访问更改监听
     * @param bOnceOnly 是否只监听一次：在listener通知后，是否自动移除listener
     */
    public static void addOnDataVersionChangeListener(OnDataVersionChange listener,boolean bOnceOnly){
        if(dataVersionChanges==null){
            dataVersionChanges=new ArrayList<>();
        }
        // A duplicate registration is ignored, so each listener is called at most once per
        // notification.
        if(dataVersionChanges.indexOf(listener)<0){
            dataVersionChanges.add(listener);
        }
        if(bOnceOnly){
            if(dataVersionChangesRemove==null){
                dataVersionChangesRemove=new ArrayList<>();
            }
            if(dataVersionChangesRemove.indexOf(listener)<0){
                dataVersionChangesRemove.add(listener);
            }
        }
    }

    /**
     *  监听的移除函数
     * @param listener
     */
    public static void removeOnDataVersionChangeListener(OnDataVersionChange listener){
        // Outside phase 1 the listener is removed at once; during phase 1 the removal is queued,
        // because removing from the list mid-loop would shift the indices the loop is walking.
        if(dataVersionChangesProcing.get()!=1){//没有通知
            if(dataVersionChanges!=null)
                dataVersionChanges.remove(listener);
        }else{
            //在通知中，延迟处理
            if(dataVersionChangesRemove==null){
                dataVersionChangesRemove=new ArrayList<>();
            }
            dataVersionChangesRemove.add(listener);
        }
    }

    /**
     * 通知监听者数据发生变化了
     */
    public static void notifyDataChanged(){
        synchronized (dataVersionChangesProcing) {
            // With no change pending nobody is told, and once-only listeners stay for the next one.
            if (!(dataVersionChanged || dataUrlChanged)) {
                return;
            }
            //正在通知状态
            dataVersionChangesProcing.set(1);
            if(dataVersionChanged||dataUrlChanged) {
                log.warn("开始通知dataVersionChanged");
                if (dataVersionChanges != null) {
                    // By index, so a listener added while notifying doesn't break the loop.
                    for (int i = 0; i < dataVersionChanges.size(); i++) {
                        OnDataVersionChange chg = dataVersionChanges.get(i);
                        try {
                            // An exception from one listener is logged and swallowed so the
                            // remaining listeners are still called.
                            chg.onChange();
                        }catch (Exception e){
                            log.warn(e.toString(),e);
                        }
                    }
                }
                log.warn("结束通知dataVersionChanged");
                //通知事件后，重置
                dataUrlChanged = false;
                dataVersionChanged = false;
            }

            //修正通知后，可能产生的变化
            dataVersionChangesProcing.set(2);
            // Drains the queue, so a listener registered with bOnceOnly true is called in one
            // notification and then removed.
            if(dataVersionChangesRemove!=null &&dataVersionChangesRemove.size()>0){
                while (dataVersionChangesRemove.size()>0){
                    dataVersionChanges.remove(dataVersionChangesRemove.remove(0));
                }
            }
            dataVersionChangesProcing.set(0);
        }
    }

    /**
     * 清空缓存
     */
    public static void clearCache(){
        // A failure in either call is logged, not thrown; if the Glide call throws,
        // HttpUtils.clearCache is skipped.
        try {
            Glide.get(context).clearDiskCache();
            HttpUtils.clearCache();
        }catch (Exception e){
            log.warn(e.toString(),e);
        }
    }
    //--------data urls----------

    public static String getCategoryUrl() {
        return dataUrl == null ? null : dataUrl + dataVersion + "/category.json";
    }
    public static String getSpaceInfoUrl() {
        return dataUrl == null ? null : dataUrl + dataVersion + "/space/info.json";
    }
    public static String getSpacePageUrl(int page) {
        return dataUrl == null ? null : dataUrl + dataVersion + "/space/" + page + ".json";
    }
    public static String getJingxuanInfoUrl() {
        return dataUrl == null ? null : dataUrl + dataVersion + "/jingxuan/info.json";
    }
    public static String getJingxuanPageUrl(int page) {
        return dataUrl == null ? null : dataUrl + dataVersion + "/jingxuan/" + page + ".json";
    }
    public static String getHuodongInfoUrl() {
        return dataUrl == null ? null : dataUrl + dataVersion + "/huodong/info.json";
    }
    public static String getHuodongPageUrl(int page) {
        return dataUrl == null ? null : dataUrl + dataVersion + "/huodong/" + page + ".json";
    }
    public static String getYuanchuangInfoUrl() {
        return dataUrl == null ? null : dataUrl + dataVersion + "/yuanchuang/info.json";
    }
    public static String getYuanchuangPageUrl(int page) {
        return dataUrl == null ? null : dataUrl + dataVersion + "/yuanchuang/" + page + ".json";
    }
    public static String getProductInfoUrl(int level2, int level3, int sort, String xiuShi) {
        // A level3 of zero or less drops that segment, and sort and xiuShi are joined with no
        // separator: level2 3, level3 0, sort 1, xiuShi "a" and version 7 give dataUrl +
        // "7/product/3/1a/info.json".
        return dataUrl == null ? null : level3 <= 0 ? dataUrl + dataVersion + "/product/" + level2 + "/" + sort + xiuShi + "/info.json" :
                dataUrl + dataVersion + "/product/" + level2 + "/" + level3 + "/" + sort + xiuShi + "/info.json";
    }
    public static String getProductPageUrl(int level2, int level3, int page, int sort, String xiuShi) {
        return dataUrl == null ? null : level3 <= 0 ? dataUrl + dataVersion + "/product/" + level2 + "/" + sort + xiuShi + "/" + page + ".json" : dataUrl + dataVersion + "/product/" + level2 + "/" + level3 + "/" + sort + xiuShi + "/" + page + ".json";
    }
    public static String getProductDetailUrl(String hashId) {
        String url = null;
        if (dataUrl != null && hashId != null) {
            try {
                // No version segment here: hashId "ab12cd" gives dataUrl +
                // "product/ab/ab12cd.json", and a hashId shorter than two characters throws inside
                // substring, is caught and yields null.
                url = dataUrl + "product/" + hashId.substring(0, 2) + "/" + hashId + ".json";
            } catch (Exception e) {
                log.debug("Exception!",e);
            }
        }
        return url;
    }
    /**
     * Same scheme as getProductDetailUrl, under "space/".
     */
    public static String getSpaceDetailUrl(String hashId) {
        String url = null;
        if (dataUrl != null && hashId != null) {
            try {
                url = dataUrl + "space/" + hashId.substring(0, 2) + "/" + hashId + ".json";
            } catch (Exception e) {
                log.debug("Exception!",e);
            }
        }
        return url;
    }
    /**
     * Same scheme as getProductDetailUrl, under "special/".
     */
    public static String getSpecialDetailUrl(String hashId) {
        String url = null;
        if (dataUrl != null && hashId != null) {
            try {
                url = dataUrl + "special/" + hashId.substring(0, 2) + "/" + hashId + ".json";
            } catch (Exception e) {
                log.debug("Exception!",e);
            }
        }
        return url;
    }

    /**
     * 获取图片的绝对路径(可过滤"/data"的重复问题)
     * @param path 图片的相对路径
     * @return
     */
    public static String getImageUrl(String path) {
        String ret = null;
        if (path != null && dataUrl != null) {
            // "/data/img/a.png" becomes dataUrl + "img/a.png", while "img/a.png" is appended as it
            // is.
            if (path.startsWith("/data/")) {
                ret = dataUrl + path.substring(6);
            } else {
                ret = dataUrl + path;
            }
        }
        return ret;
    }

    public static Activity getContext() {
        return context;
    }

    public static void setContext(Activity context) {
        Config.context = context;
    }

    public static int getAppVersion() {
        return appVersion;
    }

    public static void setAppVersion(int appVersion) {
        // Each call overwrites the flag, so setting the same value twice in a row clears a pending
        // change before anything reads it.
        appVersionChanged=Config.appVersion!=appVersion;
        Config.appVersion = appVersion;
    }

    public static int getDataVersion() {
        return dataVersion;
    }

    public static void setDataVersion(int dataVersion) {
        // Like setAppVersion, a repeat of the same value clears dataVersionChanged, and
        // notifyDataChanged then skips the listeners unless dataUrlChanged is set.
        dataVersionChanged=Config.dataVersion!=dataVersion;
        Config.dataVersion = dataVersion;
    }

    public static String getDataUrl() {
        return dataUrl;
    }

    public static void setDataUrl(String dataUrl) {
        if (dataUrl == null) {
            dataUrlChanged=Config.dataUrl!=null;
            Config.dataUrl = null;
        } else {
            if (!dataUrl.endsWith("/")) {
                dataUrl += '/';
            }
            dataUrlChanged=!dataUrl.equals(Config.dataUrl);
            Config.dataUrl = dataUrl;
        }
    }

    /**
     * Serial shared by all service URLs; the class lock in getServiceUrl keeps increments from
     * interleaving.
     */
    private static int _sn = 100;

    public static String getServiceUrl(String params) {
        String url;
        long tm = System.currentTimeMillis();
        int sn;
        synchronized (Config.class) {
            // Starts at 100, so the first call yields 101; after 999 it wraps back to 100, keeping
            // the serial at three digits.
            _sn++;
            if (_sn > 999) {
                _sn = 100;
            }
            sn = _sn;
        }
        // Joins with "&" when the base URL already has a query string, otherwise starts one with
        // "?".
        String q = serviceUrl.contains("?") ? "&" : "?";
        // Hex time followed by the decimal serial: tm 255 and sn 101 give "ff101".
        String tmsn = String.format("%x%d", tm, sn);
        // The sign is the SHA-1 of params followed by that same sn value.
        url = String.format("%s%ssn=%s&sign=%s", serviceUrl, q, tmsn, sha1(params + tmsn));
        return url;
    }

    public static String sha1(String text) {
        byte[] data;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            data = md.digest(text.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, SHA1 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
        // Each byte is written as two lowercase hex digits, with a leading zero below 0x10, so
        // 0x0a gives "0a" and the result is always 40 characters.
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            if ((b & 0xFF) < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(b & 0xFF));
        }
        return sb.toString();
    }
    public static String getServiceUrl() {
        return serviceUrl;
    }
    public static void setServiceUrl(String serviceUrl) {
        Config.serviceUrl = serviceUrl;
    }

    public static Set<String> getDataUrls() {
        return dataUrls;
    }

    public static void setDataUrls(List<String> list) {
        // The first entry becomes the current dataUrl through setDataUrl, which can raise
        // dataUrlChanged; a null or empty list clears the set but leaves dataUrl as it was.
        if (list != null && list.size() > 0) {
            Config.dataUrls = new HashSet<>(list.size());
            Config.dataUrls.addAll(list);
            setDataUrl(list.get(0));
        } else {
            Config.dataUrls = null;
        }
    }

    public static Set<String> getServiceUrls() {
        return serviceUrls;
    }

    public static void setServiceUrls(List<String> list) {
        // Same as setDataUrls, but setServiceUrl only stores the value and raises no change flag.
        if (list != null && list.size() > 0) {
            Config.serviceUrls = new HashSet<>(list.size());
            Config.serviceUrls.addAll(list);
            setServiceUrl(list.get(0));
        } else {
            Config.serviceUrls = null;
        }
    }

    private static String shareProductDetailUrl;

    public static void setShareProductDetailUrl(String shareProductDetailUrl) {
        Config.shareProductDetailUrl = shareProductDetailUrl;
    }

    public static String getShareDetailUrl(String hashId, int type) {
        // hashId and the type parameter are appended to the stored prefix with no separator added.
        return shareProductDetailUrl + hashId + "&type=" + type;
    }

    //---------热门关键字URL-----------
    public static String getHotSearchKeyUrl(){
        String retval=Config.MANIFEST_URL;
        retval=retval.substring(0,retval.lastIndexOf('/'))+"/hotSearchKey.json";
        return retval;
    }

    //---------闪屏URL-----------
    public static String getSplashUrl(){
        String retval=Config.MANIFEST_URL;
        retval=retval.substring(0,retval.lastIndexOf('/'))+"/splash.json";
        return retval;
    }

    public static String getSplashImageUrl(String sImage){
        String retval=Config.MANIFEST_URL;
        retval=retval.substring(0,retval.lastIndexOf('/')+1)+sImage;
        return retval;
    }

}
