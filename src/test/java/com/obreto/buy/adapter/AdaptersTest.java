package com.obreto.buy.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

import com.obreto.buy.App;
import com.obreto.buy.R;
import com.obreto.buy.model.Item;
import com.obreto.buy.view.LineHintView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aFirstItemWithoutRollImagesIsItsOwnOnlySlideAndHidesTheHint() {
        List<Item> items = new ArrayList<>();
        items.add(new Item(0, "t", "http://h/a.png", "pd.1", null, null, new ArrayList<Item>(), null, "label"));
        FirstRollItemRecyclerViewAdapter adapter = new FirstRollItemRecyclerViewAdapter(activity, items, R.layout.list_item);
        FrameLayout parent = new FrameLayout(activity);
        ItemRecyclerViewAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(1, App.find(holder.mView, ViewPager.class).getAdapter().getCount());
        assertEquals(View.GONE, App.find(holder.mView, LineHintView.class).getVisibility());
    }
}
