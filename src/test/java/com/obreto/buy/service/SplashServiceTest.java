/*
 * Checks SplashService.info, which reads a body of the form [version, image names...] and reports
 * image URLs only when that version is newer than the last one seen. Each call is answered with a
 * given body and waited on, and the interceptor is removed in finally.
 */
package com.obreto.buy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.obreto.buy.App;
import com.obreto.buy.config.Config;
import com.squareup.okhttp.Interceptor;
import com.ya.utils.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashServiceTest {
    private static final Object WAITING = new Object();

    /**
     * WAITING marks that no callback has arrived yet, since null is itself a valid answer.
     */
    private static Object splash(String body) {
        final Object[] result = {WAITING};
        Interceptor answer = App.answer("splash.json", "", body);
        try {
            SplashService.info(images -> result[0] = images);
            App.await(() -> result[0] != WAITING);
        } finally {
            HttpUtils.httpClient().interceptors().remove(answer);
        }
        return result[0];
    }

    @Test
    public void onlyANewVersionGivesItsNonBlankImagesBesideTheManifest() {
        Config.setContext(Robolectric.buildActivity(Activity.class).get());
        // Image names are expected to resolve against the folder of the manifest URL, including
        // its trailing slash.
        String dir = Config.MANIFEST_URL.substring(0, Config.MANIFEST_URL.lastIndexOf('/') + 1);
        // Version 0 is not newer, so it gives null.
        assertNull(splash("[0,\"a.png\"]"));
        List<String> expected = Arrays.asList(dir + "a.png", dir + "b.png");
        // Version 4 is new: blank names are dropped, and the rest are trimmed and prefixed with
        // the folder.
        assertEquals(expected, splash("[4,\" \",\"a.png\",\"\",\" b.png \"]"));
        // Version 4 again gives null, version 5 with no images gives null, and then version 6
        // gives its image.
        assertNull(splash("[4,\"a.png\"]"));
        assertNull(splash("[5]"));
        assertEquals(Arrays.asList(dir + "c.png"), splash("[6,\"c.png\"]"));
    }
}
