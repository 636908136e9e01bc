/*
 * Checks how the manifest is parsed into Config and how the paged data services load and cache
 * their counts. Manifest bodies are served by OkHttp interceptors on the shared HttpUtils client.
 * The one kept in manifest is removed between steps and after each test, so the next fetch sees
 * the next body. The services keep their page and item counts until their static reload flags are
 * set, and the tests set those flags to force a reload. Fetches run asynchronously, so each
 * manifest fetch waits on a condition that only the new values satisfy.
 */
package com.obreto.buy.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obreto.buy.App;
import com.obreto.buy.config.Config;
import com.obreto.buy.model.Category;
import com.obreto.buy.model.EItemType;
import com.obreto.buy.model.Item;
import com.squareup.okhttp.Interceptor;
import com.ya.utils.HttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class DataServicesTest {
    /**
     * The ShopServer base URL, used to build a manifest whose URLs point back at the same server.
     */
    private String base;
    /**
     * The interceptor last added by answerManifest, kept so it can be removed.
     */
    private Interceptor manifest;

    /** Fetches the manifest as MainActivity does and waits until check holds. */
    private static void fetchManifest(App.Condition check) {
        // updateDataVersion only starts the fetch. The check has to become true only once the new
        // manifest is applied, or await may return too early.
        MainService.updateDataVersion();
        App.await(check);
    }

    /** Answers the manifest with body instead of the stand-in. */
    private void answerManifest(String body) {
        // Only requests for the manifest URL are answered with body.
        manifest = App.answer(Config.MANIFEST_URL, "", body);
    }

    @Before
    public void pointAtTheStandIn() {
        // Each test starts from the server's own manifest.
        base = ShopServer.shared().base();
        App.fetchManifest();
    }

    @After
    public void dropManifestAnswer() {
        // Removed after each test so that no manifest body carries over into the next one.
        HttpUtils.httpClient().interceptors().remove(manifest);
    }

    @Test
    public void theManifestTakesUrlsAsStringsOrArraysAndStopsAtAMissingKey() {
        // In array form the first entry becomes the current URL and gains a trailing slash, and
        // the whole list is kept. productDetailUrl becomes the share prefix, to which the key and
        // "&type=" plus the type are appended.
        answerManifest("{\"data\":5,\"app\":2,\"productDetailUrl\":\"http://s/share?key=\","
                + "\"dataUrl\":[\"http://a/data\",\"http://b/data/\"],\"serviceUrl\":[\"http://a/svc\",\"http://b/svc\"]}");
        // Waits on the service URL, which is among the values this manifest changes.
        fetchManifest(() -> "http://a/svc".equals(Config.getServiceUrl()));
        assertEquals(5, Config.getDataVersion());
        assertEquals(2, Config.getAppVersion());
        assertEquals("http://a/data/", Config.getDataUrl());
        assertEquals(2, Config.getDataUrls().size());
        assertTrue(Config.getServiceUrls().contains("http://b/svc"));
        assertEquals("http://s/share?key=k&type=1", Config.getShareDetailUrl("k", 1));
        HttpUtils.httpClient().interceptors().remove(manifest);

        // In string form the URLs are used directly, and both URL lists are expected to be null.
        answerManifest("{\"data\":6,\"app\":2,\"productDetailUrl\":\"p\",\"dataUrl\":\"http://c/data\",\"serviceUrl\":\"http://c/svc\"}");
        fetchManifest(() -> "http://c/svc".equals(Config.getServiceUrl()));
        assertEquals("http://c/data/", Config.getDataUrl());
        assertNull(Config.getDataUrls());
        assertNull(Config.getServiceUrls());
        HttpUtils.httpClient().interceptors().remove(manifest);

        // This manifest has no serviceUrl, so the earlier service URL stays. The wait therefore
        // uses the data URL, and the change of version from 6 to 7 is flagged.
        answerManifest("{\"data\":7,\"app\":3,\"productDetailUrl\":\"p\",\"dataUrl\":\"http://d/data\"}");
        fetchManifest(() -> "http://d/data/".equals(Config.getDataUrl()));
        assertEquals(7, Config.getDataVersion());
        assertEquals("http://c/svc", Config.getServiceUrl());
        assertTrue(Config.isDataChanged());
    }

    @Test
    public void onlyANewDataVersionSetsTheReloadFlags() {
        // A manifest with an unchanged version must leave every reload flag false.
        final int version = Config.getDataVersion();
        MainService.JingXuan.reload = MainService.HuoDong.reload = MainService.YuanChuang.reload = false;
        SpaceService.reload = ProductService.reload = false;
        fetchManifest(() -> Config.getDataVersion() == version);
        assertFalse(MainService.JingXuan.reload || SpaceService.reload || ProductService.reload);

        // The same server with the version raised by one must set all five reload flags, and the
        // change flag is expected to be cleared afterwards.
        answerManifest("{\"data\":" + (version + 1) + ",\"app\":1,\"productDetailUrl\":\"p\","
                + "\"dataUrl\":\"" + base + "/data/\",\"serviceUrl\":\"" + base + "/service\"}");
        fetchManifest(() -> MainService.YuanChuang.reload);
        assertTrue(MainService.JingXuan.reload && MainService.HuoDong.reload);
        assertTrue(SpaceService.reload && ProductService.reload);
        assertFalse(Config.isDataChanged());
    }

    @Test
    public void countsAreCachedPerSectionAndPerProductFilter() {
        // Forces JingXuan to reload its counts: 6 items over 2 pages. Page index 2 is past the
        // last page and gives null.
        MainService.JingXuan.reload = true;
        assertEquals(2, MainService.JingXuan.getPageCount());
        assertEquals(6, MainService.JingXuan.getItemCount());
        assertNull(MainService.JingXuan.getPage(2));
        assertEquals(2, SpaceService.getPageCount());

        // ProductService keeps counts per filter: filter 11 has 6 items over 2 pages, and filter
        // 12 has 2 items on 1 page, so page 1 of filter 12 gives null.
        assertEquals(6, ProductService.getItemCount(11, 0, 0, ""));
        assertEquals(2, ProductService.getPageCount(11, 0, 0, ""));
        assertEquals(2, ProductService.getItemCount(12, 0, 0, ""));
        assertEquals(1, ProductService.getPageCount(12, 0, 0, ""));
        assertNull(ProductService.getPage(12, 0, 0, "", 1));
    }

    @Test
    public void aFailedCountLoadIsTriedAgainOnTheNextCall() {
        // Filter 11 is loaded first so that its count is cached before the requests start failing.
        assertEquals(2, ProductService.getPageCount(11, 0, 0, ""));
        MainService.JingXuan.reload = SpaceService.reload = true;
        // While App.offline fails the requests, each count comes back as -1 and is not cached. The
        // calls after the interceptor is removed load the real counts.
        Interceptor offline = App.offline();
        try {
            assertEquals(-1, MainService.JingXuan.getPageCount());
            assertEquals(-1, SpaceService.getPageCount());
            assertEquals(-1, ProductService.getPageCount(12, 0, 0, ""));
        } finally {
            HttpUtils.httpClient().interceptors().remove(offline);
        }
        assertEquals(2, MainService.JingXuan.getPageCount());
        assertEquals(2, SpaceService.getPageCount());
        assertEquals(1, ProductService.getPageCount(12, 0, 0, ""));
    }

    @Test
    public void countsFetchedForAPageAreKeptUnderTheirOwnFilter() {
        // With filter 11 cached, loading a page for filter 12 with reload set must store counts
        // under 12 without overwriting the 2 pages cached for 11.
        assertEquals(2, ProductService.getPageCount(11, 0, 0, ""));
        ProductService.reload = true;
        final boolean[] done = {false};
        ProductService.getPage(12, 0, 0, "", 0, new ItemService.ListCallback() {
            @Override
            public void onOk(List<Item> items) {
                done[0] = true;
            }

            @Override
            public void onErr(String msg, Exception e) {
                throw new AssertionError(msg, e);
            }
        });
        App.await(() -> done[0]);
        assertEquals(2, ProductService.getPageCount(11, 0, 0, ""));
        assertEquals(1, ProductService.getPageCount(12, 0, 0, ""));
    }

    @Test
    public void itemListsParseNestedRollItems() {
        int[] counts = {-1, -1};
        // loadInfo fills the array with the page count and then the item count. A page file, which
        // is not a JSON object, leaves the array untouched.
        ItemService.loadInfo(Config.getJingxuanInfoUrl(), counts);
        assertArrayEquals(new int[]{2, 6}, counts);
        int[] notAnObject = {-1, -1};
        ItemService.loadInfo(Config.getJingxuanPageUrl(0), notAnObject);
        assertArrayEquals(new int[]{-1, -1}, notAnObject);

        // Page 0 holds 4 of the 6 items. The first item's roll entries are nested items typed by
        // their own codes as product, space and special.
        List<Item> page = ItemService.getPageData(Config.getJingxuanPageUrl(0));
        assertEquals(4, page.size());
        Item first = page.get(0);
        assertEquals("pd.101", first.getDetailKey());
        assertEquals(Config.getDataUrl() + "img/p101.png", first.getImage());
        assertEquals("¥3299.00", first.getPrice());
        List<EItemType> rollTypes = Arrays.asList(first.getRollImages().get(0).getType(),
                first.getRollImages().get(1).getType(), first.getRollImages().get(2).getType());
        assertEquals(Arrays.asList(EItemType.ITEM_PRODUCT, EItemType.ITEM_SPACE, EItemType.ITEM_SPECIAL), rollTypes);
        // An item without roll entries gets an empty list, and a page index past the end gives an
        // empty list, not null.
        assertTrue(page.get(1).getRollImages().isEmpty());
        assertTrue(ItemService.getPageData(Config.getJingxuanPageUrl(9)).isEmpty());
    }

    @Test
    public void categoriesFormATreeUnderTheirParents() {
        // Two top-level categories, each with parent id 0. Children hang under their parent by id,
        // and a leaf has null children rather than an empty list.
        List<Category> tops = CategoryService.getAll();
        assertEquals(2, tops.size());
        Category living = tops.get(0);
        assertEquals(0, living.getParentId());
        assertEquals(Config.getDataUrl() + "img/c1.png", living.getImage());
        assertEquals(2, living.getChildren().size());
        Category sofas = living.getChildren().get(0);
        assertEquals("沙发", sofas.getTitle());
        assertEquals(living.getId(), sofas.getParentId());
        assertNull(sofas.getChildren());
    }
}
