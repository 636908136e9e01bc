package com.obreto.buy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obreto.buy.config.Config;
import com.obreto.buy.ctrl.MainTab1Ctrl;
import com.obreto.buy.ctrl.MainTab1View1Ctrl;
import com.obreto.buy.ctrl.MainTab1View2Ctrl;
import com.obreto.buy.ctrl.MainTab1View3Ctrl;
import com.obreto.buy.ctrl.MainTab2Ctrl;
import com.obreto.buy.ctrl.MainTab3Ctrl;
import com.obreto.buy.ctrl.MainTab4Ctrl;
import com.obreto.buy.ctrl.MainTab4View1Ctrl;
import com.obreto.buy.ctrl.MainTab4View2Ctrl;
import com.obreto.buy.service.MainService;
import com.obreto.buy.service.UserService;
import com.obreto.buy.util.ShareSDKUtil;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.ya.utils.HttpUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okio.Buffer;

import shop.ShopServer;

/**
 * Drives the app under Robolectric against the shop server stand-in: starts it as after a fresh
 * install, lets it settle, finds views, reads the screen, saves a screenshot.
 */
public final class App {
    /** The screens' presenters are static singletons; a fresh install starts without them. */
    private static final Class<?>[] CTRLS = {MainTab1Ctrl.class, MainTab1View1Ctrl.class, MainTab1View2Ctrl.class,
            MainTab1View3Ctrl.class, MainTab2Ctrl.class, MainTab3Ctrl.class, MainTab4Ctrl.class,
            MainTab4View1Ctrl.class, MainTab4View2Ctrl.class};

    private App() {
    }

    /**
     * Starts MainActivity against the stand-in, with nobody signed in. The manifest is let in, and
     * its change told to the listeners, before the screen shows, as on a network that answers at
     * once.
     */
    static ActivityController<MainActivity> start() {
        ShopServer.shared();
        try {
            for (Class<?> ctrl : CTRLS) {
                Field presenter = ctrl.getDeclaredField("presenter");
                presenter.setAccessible(true);
                presenter.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShareSDKUtil.logout();
        UserService.updtUserInfo(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        await(() -> Config.getDataUrl() != null && !Config.isDataChanged());
        controller.start().postCreate(null).resume().visible();
        settle(10);
        return controller;
    }

    public interface Condition {
        boolean holds();
    }

    /** Runs the main looper until condition holds, for at most a few seconds; returns as soon as it holds once. */
    public static void await(Condition condition) {
        for (int i = 0; i <= 100; i++) {
            if (condition.holds()) {
                return;
            }
            settle(1);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Has the shared HTTP client answer body, instead of the network, to requests whose URL
     * contains urlPart and whose body (if any) contains bodyPart; remove it from
     * HttpUtils.httpClient().interceptors() when done.
     */
    public static Interceptor answer(final String urlPart, final String bodyPart, final String body) {
        Interceptor interceptor = chain -> {
            Request request = chain.request();
            Buffer sent = new Buffer();
            if (request.body() != null) {
                request.body().writeTo(sent);
            }
            if (!request.urlString().contains(urlPart) || !sent.readUtf8().contains(bodyPart)) {
                return chain.proceed(request);
            }
            return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200)
                    .body(ResponseBody.create(HttpUtils.JSON, body)).build();
        };
        HttpUtils.httpClient().interceptors().add(interceptor);
        return interceptor;
    }

    /**
     * Has the shared HTTP client fail every request, as with no network; remove it from
     * HttpUtils.httpClient().interceptors() when done.
     */
    public static Interceptor offline() {
        Interceptor interceptor = chain -> {
            throw new IOException("offline");
        };
        HttpUtils.httpClient().interceptors().add(interceptor);
        return interceptor;
    }

    /** The sign-in info of a user of that id, as ShareSDKUtil hands it to UserService. */
    public static Map<String, String> user(String id) {
        Map<String, String> info = new HashMap<>();
        info.put("type", "T2");
        info.put("userId", id);
        info.put("userName", "name " + id);
        info.put("userIcon", "");
        return info;
    }

    /** Points the app's Config at the stand-in as MainActivity does: fetches the manifest and waits. */
    public static void fetchManifest() {
        Config.setServiceUrl(null);
        MainService.updateDataVersion();
        await(() -> Config.getServiceUrl() != null);
    }

    /** Flings the list to its end and lets it come to rest there, as a user's swipe does. */
    static void scrollToEnd(RecyclerView list) {
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        settle(30);
    }

    /** The intent of the next started activity of that class, skipping others; null if none. */
    static Intent started(Activity from, Class<? extends Activity> type) {
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** The first view of that class at or below root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper while network answers and delayed work come in. */
    public static void settle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The texts of the TextViews now on screen below view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
