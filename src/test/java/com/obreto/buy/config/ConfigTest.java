/*
 * Checks the static Config helpers. It covers how URLs are built from the data URL and data
 * version, once-only listeners on data-version changes, the folder chosen from a key's first two
 * characters, and the service URL with its serial number and SHA-1 sign. Config keeps these values
 * in static fields, so each test first sets the ones it reads.
 */
package com.obreto.buy.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void dataUrlsAreBuiltFromTheDataUrlAndVersion() {
        // With no data URL, the URL getters are expected to return null rather than a string with
        // "null" in it.
        Config.setDataUrl(null);
        assertNull(Config.getImageUrl("img/a.png"));
        assertNull(Config.getCategoryUrl());

        Config.setDataUrl("http://h/data");
        Config.setDataVersion(7);
        assertEquals("http://h/data/img/a.png", Config.getImageUrl("img/a.png"));
        // A leading "/data" is expected to be dropped so that it is not doubled: "/data/img/a.png"
        // gives the same URL as "img/a.png".
        assertEquals("http://h/data/img/a.png", Config.getImageUrl("/data/img/a.png"));
        assertEquals("http://h/data/7/category.json", Config.getCategoryUrl());
        assertEquals("http://h/data/7/jingxuan/2.json", Config.getJingxuanPageUrl(2));
        // A second argument of 0 leaves its path segment out, while 12 adds "/12". The third and
        // fourth arguments, 3 and "x", are joined into the one segment "3x".
        assertEquals("http://h/data/7/product/11/3x/info.json", Config.getProductInfoUrl(11, 0, 3, "x"));
        assertEquals("http://h/data/7/product/11/12/3x/info.json", Config.getProductInfoUrl(11, 12, 3, "x"));
        // Pages follow the same pattern. The fourth and fifth arguments, 0 and "", join into the
        // segment "0", and the third argument, 1, names the file "1.json".
        assertEquals("http://h/data/7/product/11/0/1.json", Config.getProductPageUrl(11, 0, 1, 0, ""));
        assertEquals("http://h/data/7/product/11/12/0/1.json", Config.getProductPageUrl(11, 12, 1, 0, ""));
    }

    @Test
    public void aOnceOnlyListenerIsKeptThroughANotifyWithNoChangeUntilTheNextChange() {
        // Called before the listener is added, so the listener only sees the version changes made
        // below.
        Config.notifyDataChanged();
        final int[] heard = {0};
        Config.addOnDataVersionChangeListener(() -> heard[0]++, true);
        // Trace: this notify comes with no version change, so the listener must neither fire nor
        // be dropped. The +1 change fires it once and, because it is once-only, removes it. The -1
        // change then finds no listener, so the count ends at 1.
        Config.notifyDataChanged();
        Config.setDataVersion(Config.getDataVersion() + 1);
        Config.notifyDataChanged();
        Config.setDataVersion(Config.getDataVersion() - 1);
        Config.notifyDataChanged();
        assertEquals(1, heard[0]);
    }

    @Test
    public void detailUrlsTakeTheFolderFromTheKeysFirstTwoCharacters() {
        // Here the data URL ends in a slash, and the expected URLs show no doubled slash.
        Config.setDataUrl("http://h/data/");
        assertEquals("http://h/data/product/pd/pd.101.json", Config.getProductDetailUrl("pd.101"));
        assertEquals("http://h/data/space/sp/sp.201.json", Config.getSpaceDetailUrl("sp.201"));
        assertEquals("http://h/data/special/ss/ss.301.json", Config.getSpecialDetailUrl("ss.301"));
        // A key shorter than two characters, and a null key, have no folder and give null.
        assertNull(Config.getProductDetailUrl("p"));
        assertNull(Config.getProductDetailUrl(null));
    }

    @Test
    public void theServiceUrlCarriesASerialNumberAndTheSignOfBodyAndSerial() {
        // Group 1 is the separator before sn, group 2 is the serial in lowercase hex, and group 3
        // is a 40-digit hex SHA-1.
        Pattern url = Pattern.compile("http://h/service([?&])sn=([0-9a-f]+)&sign=([0-9a-f]{40})");
        Config.setServiceUrl("http://h/service");
        Matcher m = url.matcher(Config.getServiceUrl("{\"action\":\"x\"}"));
        assertEquals(true, m.matches());
        assertEquals("?", m.group(1));
        // The sign must be the SHA-1 of the request body followed by the serial taken from the
        // same URL.
        assertEquals(Config.sha1("{\"action\":\"x\"}" + m.group(2)), m.group(3));

        // When the service URL already carries a query, the serial is joined with "&" instead of
        // "?".
        Config.setServiceUrl("http://h/service?v=1");
        assertEquals(true, Config.getServiceUrl("b").startsWith("http://h/service?v=1&sn="));
        // Pins sha1 to the standard SHA-1 digest, written as lowercase hex, for the input "abc".
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Config.sha1("abc"));
    }
}
