// Stand-in for the RollViewPager library (not served by any registry): a pager adapter whose
// pages are plain views made on demand.
package com.jude.rollviewpager.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class StaticPagerAdapter extends PagerAdapter {

    public abstract View getView(ViewGroup container, int position);

    /** Called after each page is made and added, to fill it. */
    public void onBind(View view, int position) {
        // a page that getView made whole needs nothing more
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getView(container, position);
        container.addView(view);
        onBind(view, position);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /** Pages are rebuilt after notifyDataSetChanged, since their content may have changed. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
