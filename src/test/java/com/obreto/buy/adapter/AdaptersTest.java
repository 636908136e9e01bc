/*
 * Tests the list adapters directly, without a RecyclerView: a roll adapter for the first item,
 * DetailInfoAdapter with and without a header, and HotKeyAdapter. detailRows always builds the
 * same ten rows, so view types, span sizes and removals are checked against fixed positions. With
 * a header, every row's position moves up by one. View holders are created and bound by hand with
 * a FrameLayout parent inside a bare Activity.
 */
package com.obreto.buy.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.obreto.buy.App;
import com.obreto.buy.R;
import com.obreto.buy.model.Comment;
import com.obreto.buy.model.Detail;
import com.obreto.buy.model.Item;
import com.obreto.buy.view.LineHintView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aFirstItemWithoutRollImagesIsItsOwnOnlySlideAndHidesTheHint() {
        List<Item> items = new ArrayList<>();
        // The item's roll-image list is empty, so the adapter falls back to the item itself as the
        // only slide.
        items.add(new Item(0, "t", "http://h/a.png", "pd.1", null, null, new ArrayList<Item>(), null, "label"));
        FirstRollItemRecyclerViewAdapter adapter = new FirstRollItemRecyclerViewAdapter(activity, items, R.layout.list_item);
        FrameLayout parent = new FrameLayout(activity);
        ItemRecyclerViewAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        // The holder is bound twice to show that rebinding it does not add a second slide.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(1, App.find(holder.mView, ViewPager.class).getAdapter().getCount());
        assertEquals(View.GONE, App.find(holder.mView, LineHintView.class).getVisibility());
    }

    private DetailInfoAdapter detailRows(boolean header) {
        DetailInfoAdapter adapter = new DetailInfoAdapter(activity);
        if (header) {
            adapter.addHeaderView(new FrameLayout(activity));
        }
        // Builds one price row, five content rows, two related items, a comment title and one
        // comment: 10 rows, or 11 with the header.
        Map<String, Object> price = new HashMap<>();
        price.put("price", "¥1.00");
        Map<String, Object> title = new HashMap<>();
        title.put("commentTitle", "评论(1)");
        adapter.addValue(price);
        // Going by the assertion below, content types 2, 5, 6, 3 and 9 give the title1, text,
        // image, title2 and text layouts.
        adapter.addValues(Arrays.asList(new Detail.Content(2, "a", null), new Detail.Content(5, "b", null),
                new Detail.Content(6, "c", null), new Detail.Content(3, "d", null), new Detail.Content(9, "e", null)));
        adapter.addValues(Arrays.asList(new Item(0, "pd.1"), new Item(0, "pd.2")));
        adapter.addValue(title);
        adapter.addValue(new Comment("n", null, "t", "0"));
        return adapter;
    }

    @Test
    public void detailRowsTakeTheirLayoutAsViewTypeBehindTheHeader() {
        DetailInfoAdapter adapter = detailRows(true);
        assertEquals(11, adapter.getItemCount());
        assertEquals(RecyclerViewHeaderAdapter.INT_TYPE_HEADER, adapter.getItemViewType(0));
        List<Integer> types = new ArrayList<>();
        for (int i = 1; i < adapter.getItemCount(); i++) {
            types.add(adapter.getItemViewType(i));
        }
        assertEquals(Arrays.asList(R.layout.detail_price_item, R.layout.detail_content_title1, R.layout.detail_content_text,
                R.layout.detail_content_image, R.layout.detail_content_title2, R.layout.detail_content_text,
                R.layout.category_list_item, R.layout.category_list_item, R.layout.detail_comment_title,
                R.layout.detail_comments_list_item), types);
        // Without a header, position 0 is the price row.
        assertEquals(R.layout.detail_price_item, detailRows(false).getItemViewType(0));
    }

    @Test
    public void onlyRelatedItemsShareARowAndTheHeaderSpansIt() {
        DetailInfoAdapter adapter = detailRows(true);
        // The header at 0 and the price row at 1 span both columns. The related items at 7 and 8
        // take one column each, and the comment title at 9 spans again.
        assertEquals(2, adapter.getSpanSize(0));
        assertEquals(2, adapter.getSpanSize(1));
        assertEquals(1, adapter.getSpanSize(7));
        assertEquals(1, adapter.getSpanSize(8));
        assertEquals(2, adapter.getSpanSize(9));
        // Without the header, the first related item sits at 6.
        assertEquals(1, detailRows(false).getSpanSize(6));
    }

    @Test
    public void removingRowsCountsTheHeaderAndStopsAtTheEnd() {
        DetailInfoAdapter withHeader = detailRows(true);
        final int[] removed = {0};
        withHeader.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed[0] += itemCount;
            }
        });
        // Asks for five rows from position 9, but only rows 9 and 10 exist. Removal stops at the
        // end: 11 rows become 9, and the observer is told of 2.
        withHeader.removeValues(9, 5);
        assertEquals(9, withHeader.getItemCount());
        assertEquals(2, removed[0]);
        assertEquals(R.layout.category_list_item, withHeader.getItemViewType(8));
        // Removing position 1 drops the price row, so title1 moves up to position 1.
        withHeader.removeValue(1);
        assertEquals(R.layout.detail_content_title1, withHeader.getItemViewType(1));

        DetailInfoAdapter plain = detailRows(false);
        // Without a header, removing two rows from position 0 drops the price and title1 rows,
        // leaving 8 rows with a text row first. A count of zero removes nothing.
        plain.removeValues(0, 2);
        assertEquals(8, plain.getItemCount());
        assertEquals(R.layout.detail_content_text, plain.getItemViewType(0));
        plain.removeValues(3, 0);
        assertEquals(8, plain.getItemCount());
    }

    @Test
    public void hotKeysGroupUnderTitlesThatSpanTheRow() {
        final List<String> clicked = new ArrayList<>();
        // Here the titles "A:" and "B:" span all four columns and use the group layout, and each
        // key takes one column.
        HotKeyAdapter adapter = new HotKeyAdapter(Arrays.asList("A:", "x", "y", "B:", "z"), clicked::add);
        assertEquals(5, adapter.getItemCount());
        assertEquals(Arrays.asList(4, 1, 1, 4, 1), Arrays.asList(adapter.getSpanSize(0), adapter.getSpanSize(1),
                adapter.getSpanSize(2), adapter.getSpanSize(3), adapter.getSpanSize(4)));
        assertEquals(R.layout.search_hot_key_group_item, adapter.getItemViewType(3));
        assertEquals(R.layout.search_hot_key_item, adapter.getItemViewType(4));
        HotKeyAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        // Clicking a bound row passes its text to the listener.
        holder.itemView.performClick();
        assertEquals(Arrays.asList("A:"), clicked);
        // A null list gives zero rows.
        assertEquals(0, new HotKeyAdapter(null, null).getItemCount());
    }
}
