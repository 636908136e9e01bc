/*
 * Checks that the infinite-scroll listener asks for more items only once scrolling has stopped
 * near the end of a 50-item list. It fakes a layout manager whose last visible position the test
 * sets, and records each total passed to loadMore.
 */
package com.obreto.buy.util;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfiniteScrollListenerTest {
    private int lastVisible;
    private final List<Integer> loads = new ArrayList<>();

    private final LinearLayoutManager manager = new LinearLayoutManager(RuntimeEnvironment.getApplication()) {
        @Override
        public int findLastVisibleItemPosition() {
            return lastVisible;
        }
    };

    private final InfiniteScrollListener listener = new InfiniteScrollListener(manager, 10) {
        @Override
        public int getItemCount() {
            return 50;
        }

        @Override
        public void loadMore(int total) {
            loads.add(total);
        }
    };

    private void scrollTo(int last, int state) {
        lastVisible = last;
        // A downward scroll of one pixel is reported before the state change, with no RecyclerView
        // passed.
        listener.onScrolled(null, 0, 1);
        listener.onScrollStateChanged(null, state);
    }

    @Test
    public void loadsOnceScrollingStopsWithinTheBufferOfTheEnd() {
        // With a buffer of 10, position 40 is the first that counts as near the end (50 - 10). At
        // 39 at rest, and at 40 while settling, no load is expected. At 40 at rest one load is
        // expected, carrying the count 50.
        scrollTo(39, RecyclerView.SCROLL_STATE_IDLE);
        assertEquals(0, loads.size());
        scrollTo(40, RecyclerView.SCROLL_STATE_SETTLING);
        assertEquals(0, loads.size());
        scrollTo(40, RecyclerView.SCROLL_STATE_IDLE);
        assertEquals(1, loads.size());
        assertEquals(50, (int) loads.get(0));
    }
}
