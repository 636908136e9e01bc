/*
 * Exercises SearchableActivity, opened from tab 1, through its hot-key grid, paged results,
 * repeated or overlapping requests, failures and clearing. An OkHttp interceptor added in setup
 * and removed after each test counts requests whose URL contains "/service?", so a test can prove
 * that a submit sent nothing. Tests that add their own interceptors to hold or fail requests
 * remove them in finally blocks, so those interceptors do not outlive the test.
 */
package com.obreto.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.widget.TextView;

import com.obreto.buy.adapter.HotKeyAdapter;
import com.obreto.buy.adapter.ProductRecyclerViewAdapter;
import com.obreto.buy.model.Item;
import com.squareup.okhttp.Interceptor;
import com.ya.utils.HttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private SearchableActivity search;
    private RecyclerView list;
    /**
     * A one-element array so the interceptor lambda can increment the count.
     */
    private final int[] searches = {0};
    private final Interceptor counter = chain -> {
        if (chain.request().urlString().contains("/service?")) {
            searches[0]++;
        }
        return chain.proceed(chain.request());
    };

    /** Tab 1's search button opens the search screen. */
    @Before
    public void openSearchFromTab1() {
        MainActivity main = App.start().get();
        main.findViewById(R.id.search_button).performClick();
        search = Robolectric.buildActivity(SearchableActivity.class, App.started(main, SearchableActivity.class)).setup().get();
        App.settle(10);
        list = search.findViewById(R.id.recyclerview);
        // The counter is added only after setup has settled, so requests made while the screen
        // opens are not counted.
        HttpUtils.httpClient().interceptors().add(counter);
    }

    @After
    public void stopCounting() {
        HttpUtils.httpClient().interceptors().remove(counter);
    }

    private SearchView searchView() {
        return search.findViewById(R.id.searchView);
    }

    private List<String> results() {
        List<String> titles = new ArrayList<>();
        for (Item it : ((ProductRecyclerViewAdapter) list.getAdapter()).getItems()) {
            titles.add(it.getTitle());
        }
        return titles;
    }

    @Test
    public void theScreenOpensOnTheHotKeysAndAKeySearchesIt() {
        assertTrue(list.getAdapter() instanceof HotKeyAdapter);
        // Four spans: the group title at position 0 takes all four, and each key after it takes
        // one.
        GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();
        assertEquals(4, grid.getSpanCount());
        assertEquals("热门:", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(4, grid.getSpanSizeLookup().getSpanSize(0));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(1));
        assertEquals("沙发", ((TextView) list.getChildAt(1)).getText().toString());

        list.getChildAt(1).performClick();
        App.settle(10);
        assertEquals("沙发", searchView().getQuery().toString());
        // Tapping a key fills the query with it and loads a first page of four results.
        assertEquals(4, results().size());
    }

    @Test
    public void resultsShowTwoToARowAndPageUntilAnEmptyPage() {
        searchView().setQuery("沙发", false);
        search.findViewById(R.id.my_button).performClick();
        App.settle(10);
        assertEquals(2, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(4, results().size());
        assertTrue(results().contains("北欧布艺沙发"));

        // The first page holds 4 results and the next page adds 2, making 6. Two more scrolls to
        // the end leave the count at 6, so paging stops at an empty page.
        App.scrollToEnd(list);
        assertEquals(6, results().size());
        App.scrollToEnd(list);
        App.scrollToEnd(list);
        assertEquals(6, results().size());
        int sent = searches[0];
        // The same query with spaces around it counts as the current query and sends no request.
        searchView().setQuery(" 沙发 ", true);
        App.settle(5);
        assertEquals(sent, searches[0]);
    }

    @Test
    public void aQueryStraightAfterAnotherListsOnlyItsOwnResultsAndPagesOn() {
        searchView().setQuery("台灯", true);
        App.settle(10);
        assertEquals(Arrays.asList("简约护眼台灯"), results());

        // The second query's results replace the first query's results instead of being added to
        // them.
        searchView().setQuery("沙发", true);
        App.settle(10);
        assertEquals(4, results().size());
        assertFalse(results().contains("简约护眼台灯"));
        App.scrollToEnd(list);
        assertEquals(6, results().size());
    }

    @Test
    public void aPageOnItsWayIsNotAskedAgainAndAnEarlierQuerysReplyIsDropped() {
        // An array so the latch can be swapped for the second phase. The hold interceptor blocks
        // each request until the latch is released or five seconds pass.
        CountDownLatch[] held = {new CountDownLatch(1)};
        Interceptor hold = chain -> {
            try {
                held[0].await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return chain.proceed(chain.request());
        };
        searchView().setQuery("沙发", true);
        App.settle(10);
        HttpUtils.httpClient().interceptors().add(hold);
        try {
            int sent = searches[0];
            // The first scroll sends page 2, which the latch holds. Scrolling away and back to the
            // end while that page is pending must not ask for it again, so exactly one request is
            // counted.
            App.scrollToEnd(list);
            list.smoothScrollToPosition(0);
            App.settle(10);
            App.scrollToEnd(list);
            assertEquals(sent + 1, searches[0]);
            held[0].countDown();
            App.settle(10);
            // The set size equals the list size, so the held page added no duplicate rows.
            assertEquals(6, new HashSet<>(results()).size());
            assertEquals(6, results().size());

            held[0] = new CountDownLatch(1);
            // Both queries wait on the new latch. After release, the earlier query's reply must be
            // dropped so that only the later query's four results show.
            searchView().setQuery("台灯", true);
            searchView().setQuery("沙发", true);
            held[0].countDown();
            App.settle(10);
            assertEquals(4, results().size());
            assertFalse(results().contains("简约护眼台灯"));
        } finally {
            HttpUtils.httpClient().interceptors().remove(hold);
        }
    }

    @Test
    public void aFailedFirstPageIsToldAndSubmittingAgainRetriesIt() {
        // The returned interceptor is removed right after the failed submit, so the second submit
        // can reach the server and load the four results.
        Interceptor offline = App.offline();
        try {
            searchView().setQuery("沙发", true);
            App.settle(5);
        } finally {
            HttpUtils.httpClient().interceptors().remove(offline);
        }
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
        searchView().setQuery("沙发", true);
        App.settle(10);
        assertEquals(4, results().size());
    }

    @Test
    public void nothingFoundShowsOneRowAndClearingBringsBackTheHotKeys() {
        searchView().setQuery("无此商品", true);
        App.settle(10);
        // No match gives one row holding the not-found text.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("没有找到相关内容", ((TextView) list.getChildAt(0).findViewById(R.id.textView)).getText().toString());

        // Clearing the query without submitting brings back the hot keys. A blank submit then
        // sends no request and keeps them.
        searchView().setQuery("", false);
        assertTrue(list.getAdapter() instanceof HotKeyAdapter);
        int sent = searches[0];
        searchView().setQuery("   ", true);
        App.settle(5);
        assertEquals(sent, searches[0]);
        assertTrue(list.getAdapter() instanceof HotKeyAdapter);
        searchView().setQuery("无此商品", true);
        App.settle(10);
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(list.getAdapter() instanceof HotKeyAdapter);

        // The back button finishes the search screen.
        search.findViewById(R.id.my_back).performClick();
        assertTrue(search.isFinishing());
    }
}
