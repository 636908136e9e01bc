package com.obreto.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.obreto.buy.adapter.ItemRecyclerViewAdapter;
import com.obreto.buy.view.MainTab1View1;
import com.jude.rollviewpager.RollPagerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeListsTest {

    @Test
    public void tab1ShowsTheCatalogsFirstPageWithTheRollPagerFirst() {
        MainActivity activity = App.start().get();
        RecyclerView list = App.find(activity.findViewById(R.id.viewpager), MainTab1View1.class);
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(list.getChildAt(0) instanceof RollPagerView);
        assertEquals("实木圆形茶几", ((ItemRecyclerViewAdapter) list.getAdapter()).getValueAt(1).getTitle());
    }
}
