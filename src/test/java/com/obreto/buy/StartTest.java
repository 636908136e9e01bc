/*
 * Checks what MainActivity does at start-up. On a first start it records an IntroActivity start
 * and fills IntroActivity.images with the two splash URLs from the server. A later start opens no
 * intro but shows a splash view that is gone after settling. It also checks that a splash list
 * without images, or a reply that is not JSON, starts no intro. Finally it checks that the update
 * check only logs when it finds no update or lacks its BDAPPID meta-data.
 */
package com.obreto.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.obreto.buy.view.MainTab1;
import com.squareup.okhttp.Interceptor;
import com.ya.utils.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void aNewSplashVersionShowsTheIntroOnceAndLaterStartsHideTheSplashAfter3Seconds() {
        MainActivity first = App.start().get();
        assertNull(first.findViewById(R.id.splash));
        Intent intent = App.started(first, IntroActivity.class);
        String base = ShopServer.shared().base();
        // The static image list is read right after the first start, before any IntroActivity is
        // built.
        assertEquals(Arrays.asList(base + "/data/splash1.png", base + "/data/splash2.png"), IntroActivity.images);

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        App.settle(10);
        ViewPager pager = intro.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());
        pager.setCurrentItem(1);
        App.settle(5);
        // Clicking the last page finishes the intro.
        pager.getChildAt(1).performClick();
        assertTrue(intro.isFinishing());

        // A second start records no intro and shows the splash, and the splash is removed after
        // further settling.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        App.settle(5);
        assertNull(App.started(next, IntroActivity.class));
        assertNotNull(next.findViewById(R.id.splash));
        App.settle(30);
        assertNull(next.findViewById(R.id.splash));
    }

    @Test
    public void aSplashListWithoutImagesOrThatFailsShowsNoIntro() {
        for (String splash : new String[]{"[3]", "not json"}) {
            // The splash.json reply is replaced first by an array without images, then by text
            // that is not JSON. The interceptor is removed at the end of each pass.
            Interceptor answer = App.answer("splash.json", "", splash);
            try {
                MainActivity main = App.start().get();
                assertNull(App.started(main, IntroActivity.class));
                App.settle(30);
                assertNull(main.findViewById(R.id.splash));
            } finally {
                HttpUtils.httpClient().interceptors().remove(answer);
            }
        }
    }

    @Test
    public void theUpdateCheckFindsNoUpdateAndItsFailureOnlyLogs() {
        App.start();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("no update newer than version 1")));

        Bundle metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
        // Removing BDAPPID from the application's meta-data makes the update check log instead of
        // checking. The main tab must still load.
        metaData.remove("BDAPPID");
        MainActivity main = App.start().get();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("no BDAPPID")));
        assertNotNull(App.find(main.findViewById(R.id.container), MainTab1.class));
    }
}
