// Stand-in for Baidu's update SDK (an update service that can't be had here): checks the
// installed version and finds no update.
package com.baidu.autoupdatesdk;

import android.content.Context;
import android.content.pm.PackageManager;

import org.slf4j.LoggerFactory;

public class BDAutoUpdateSDK {
    public static void silenceUpdateAction(Context context) {
        try {
            int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            LoggerFactory.getLogger(BDAutoUpdateSDK.class).info("no update newer than version {}", installed);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("update check: package not installed", e);
        }
    }
}
