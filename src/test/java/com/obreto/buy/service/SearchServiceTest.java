/*
 * Checks how SearchService parses hot search keys and search results. Each helper answers one kind
 * of request with a given body, starts the call, waits for its callback, then removes the
 * interceptor. The @After method removes it again in case a helper failed before getting that far.
 */
package com.obreto.buy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obreto.buy.App;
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

@RunWith(RobolectricTestRunner.class)
public class SearchServiceTest {
    /**
     * A sentinel distinct from null, because hotSearchKey reports a malformed body as null.
     */
    private static final Object WAITING = new Object();
    private Interceptor answer;
    private final Object[] result = {null};

    @Before
    public void pointAtTheStandIn() {
        App.fetchManifest();
    }

    @After
    public void stopAnswering() {
        HttpUtils.httpClient().interceptors().remove(answer);
    }

    private Object hotKeys(String body) {
        // Only requests for hotSearchKey.json are answered with body.
        answer = App.answer("hotSearchKey.json", "", body);
        result[0] = WAITING;
        SearchService.hotSearchKey(keys -> result[0] = keys);
        App.await(() -> result[0] != WAITING);
        HttpUtils.httpClient().interceptors().remove(answer);
        return result[0];
    }

    private Object search(String body) {
        // Only requests to /service whose body contains the search action are answered.
        answer = App.answer("/service", "\"action\":\"search\"", body);
        result[0] = null;
        SearchService.search(0, 0, "沙发", new ItemService.ListCallback() {
            @Override
            public void onOk(List<Item> items) {
                result[0] = items;
            }

            @Override
            public void onErr(String msg, Exception e) {
                // onErr stores the message, so the helper returns either the list or the message
                // string, and callers tell them apart by type.
                result[0] = msg;
            }
        });
        App.await(() -> result[0] != null);
        HttpUtils.httpClient().interceptors().remove(answer);
        return result[0];
    }

    @Test
    public void hotKeysFollowTheirGroupTitleAndABadShapeGivesNull() {
        // Each group is a title followed by its keys: the title is given with a colon, then its
        // keys, and an empty group still gives its title.
        assertEquals(Arrays.asList("A:", "x", "y", "B:"), hotKeys("[[\"A\",[\"x\",\"y\"]],[\"B\",[]]]"));
        assertEquals(Arrays.asList(), hotKeys("[]"));
        // A top-level object, or a group without its key list, gives null.
        assertNull(hotKeys("{\"A\":[]}"));
        assertNull(hotKeys("[[\"A\"]]"));
    }

    @Test
    public void resultsCountOnlyWhenTrueAndMissingKeysAreErrors() {
        // Each result row is an array whose fourth element is the detail key.
        List<?> found = (List<?>) search("{\"result\":true,\"count\":1,\"data\":[[0,\"t\",\"i.png\",\"pd.101\"]]}");
        assertEquals("pd.101", ((Item) found.get(0)).getDetailKey());
        // A false result gives an empty list even when data is present.
        assertTrue(((List<?>) search("{\"result\":false,\"data\":[[0,\"t\"]]}")).isEmpty());
        // A missing data or result key is reported through onErr as "Exception!".
        assertEquals("Exception!", search("{\"result\":true,\"count\":1}"));
        assertEquals("Exception!", search("{\"count\":0}"));
        result[0] = "not called";
        // A blank keyword returns without calling back, so the null callback is never used and the
        // result keeps its marker.
        SearchService.search(0, 0, "  ", null);
        assertEquals("not called", result[0]);
    }
}
