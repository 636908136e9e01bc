// Stand-in for Baidu's update SDK (an update service that can't be had here): checks the app id
// in the manifest and the installed version, and finds no update.
package com.baidu.autoupdatesdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.slf4j.LoggerFactory;

public class BDAutoUpdateSDK {
    public static void silenceUpdateAction(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Bundle metaData = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData == null || !metaData.containsKey("BDAPPID")) {
                throw new IllegalStateException("update check: no BDAPPID in the manifest");
            }
            int installed = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
            LoggerFactory.getLogger(BDAutoUpdateSDK.class).info("no update newer than version {}", installed);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("update check: package not installed", e);
        }
    }
}
