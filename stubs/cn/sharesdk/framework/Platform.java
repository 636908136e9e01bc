// Stand-in for ShareSDK (a sign-in and share service that can't be had here): a third-party
// platform that signs in a local account at once and reports to its listener.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

import java.util.HashMap;

public abstract class Platform {
    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_SHARE = 9;

    private final Context context;
    private final PlatformDb db;
    private PlatformActionListener listener;

    protected Platform(Context context) {
        this.context = context;
        this.db = new PlatformDb(context, getName());
    }

    public abstract String getName();

    public Context getContext() {
        return context;
    }

    public PlatformDb getDb() {
        return db;
    }

    public boolean isAuthValid() {
        return db.getUserId() != null;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Opens the authorize page (the adapter named in the manifest) and signs in at once. */
    public void authorize() {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String adapter = metaData == null ? null : metaData.getString("AuthorizeAdapter");
            if (adapter != null) {
                ((AuthorizeAdapter) Class.forName(adapter).newInstance()).onCreate();
            }
            db.signIn();
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(this, ACTION_AUTHORIZING, e);
            }
            return;
        }
        if (listener != null) {
            listener.onComplete(this, ACTION_AUTHORIZING, new HashMap<String, Object>());
        }
    }

    /** Shares params on this platform for the signed-in account, or for a guest. */
    public void share(HashMap<String, Object> params, PlatformActionListener callback) {
        HashMap<String, Object> res = new HashMap<>(params);
        res.put("userId", db.getUserId());
        callback.onComplete(this, ACTION_SHARE, res);
    }

    public void removeAccount(boolean removeCookie) {
        db.removeAccount();
    }
}
