/*
 * Static Android helpers that query the platform: whether an intent resolves to an activity, the
 * app label, the device id, manifest meta-data, network state and running services, plus building
 * a minimum-priority notification. The cached device id is the only shared state, and each method
 * takes the Context it needs from the caller.
 */
package com.obreto.buy.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

public class Platforms {

    private static String mDeviceId;

    /**
     * 只有当Intent确实可到达一个项目，才去要求跳转，否则会因为在目标平台上不存在而崩溃.
     */
    public static boolean checkIntent(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY limits the match to activities that accept the default category,
        // which is what starting an activity with this intent resolves against.
        return context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * 创建一个最低优先级的小图标Notification.
     */
    public static Notification createSmallIconNotification(
            final Context context,
            final int smallIcon,
            final int titleStringId,
            final int contentTextStringId,
            final Intent launchedIntent) {
        // A null launch intent is replaced by an empty Intent so the PendingIntent can still be
        // created.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                launchedIntent == null ? new Intent() : launchedIntent, 0);

        Notification notification;
        // The path is chosen by API level: build() and the priority field from Jelly Bean,
        // getNotification() on Honeycomb, and below that a bare Notification with only icon and
        // time, carrying no title, text or content intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = new Notification.Builder(context)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(context.getString(titleStringId))
                    .setContentText(context.getString(contentTextStringId))
                    .setContentIntent(pendingIntent)
                    .build();
            notification.priority = Notification.PRIORITY_MIN;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            notification = new Notification.Builder(context)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(context.getString(titleStringId))
                    .setContentText(context.getString(contentTextStringId))
                    .setContentIntent(pendingIntent)
                    .getNotification();
        } else {
            notification = new Notification();
            notification.icon = smallIcon;
            notification.tickerText = null;
            notification.when = System.currentTimeMillis();
        }
        return notification;
    }

    /**
     * 取得当前应用程序名称，失败时返回空字符串
     *
     * @param context
     * @return
     */
    public static String getApplicationName(Context context) {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        // Starts as an empty string, so a failed package or label lookup, swallowed below, yields
        // "" rather than null.
        String applicationName = "";
        try {
            applicationName = (String) packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(context.getPackageName(), 0));
        } catch (Exception e) {
        }
        return applicationName;
    }

    /**
     * 取得设备的唯一标识
     */
    public static String getDeviceId(Context context) {

        // The id is cached in a static field after the first lookup; if the settings query gives
        // null, nothing is cached and the next call queries again.
        if (mDeviceId != null) {
            return mDeviceId;
        } else {
                return mDeviceId = Settings.Secure.getString(
                        context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    /**
     * 取得Manifest配置文件中数据
     *
     * @param context
     * @param name
     * @return
     */
    public static String getMetadata(Context context, String name) {
        String result = null;

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // A key that is missing gives null. A manifest without meta-data leaves metaData null;
            // that NullPointerException is caught and null is returned.
            Object value = ai.metaData.get(name);
            // String.valueOf turns non-string meta-data such as integers or booleans into text, so
            // callers receive a String or null.
            result = value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
        }

        return result;
    }

    /**
     * 是否是WiFi网络
     *
     * @param context
     * @return
     */
    public static boolean isWiFiConnected(Context context) {
        return isNetworkConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    /**
     * 当前网络是否可用
     */
    public static boolean isNetworkConnected(Context context, int type) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // No NetworkInfo for the requested type, as on a device that does not support that type,
        // counts as not connected.
        NetworkInfo nif = connectivity.getNetworkInfo(type);
        return nif != null && nif.isConnected();
    }

    /**
     * 检测Service是否正在运行
     */
    public static boolean isServiceRunning(Context context, Class<?> service) {
        boolean isStarted = false;
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so the loop compares the given class
        // name against the whole list and stops at the first match.
        List<ActivityManager.RunningServiceInfo> serviceList = am
                .getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : serviceList) {
            if (service.getName().equals(info.service.getClassName())) {
                isStarted = true;
                break;
            }
        }
        return isStarted;
    }
}
