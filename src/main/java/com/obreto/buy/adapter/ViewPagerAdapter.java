/*
 * Page adapter for a rolling view pager: pages are registered in order with a layout resource and
 * a title, inflated on demand, and handed to an optional OnBind listener to fill. addPage appends
 * to both lists together, keeping them parallel by index.
 */
package com.obreto.buy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jude.rollviewpager.adapter.StaticPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewPagerAdapter extends StaticPagerAdapter {
    private final static Logger log = LoggerFactory.getLogger(ViewPagerAdapter.class);

    private List<Integer> mLayoutRes = new ArrayList<>();
    private List<String> mTitles = new ArrayList<>();

    /**
     * May be null; onBind then does nothing.
     */
    private OnBind obd = null;

    public interface OnBind {
        void onBind(View view, int position);
    }

    public ViewPagerAdapter(OnBind listener)
    {
        obd = listener;
    }

    public void addPage(int layoutRes, String title)
    {
        mLayoutRes.add(layoutRes);
        mTitles.add(title);
    }

    public void setOnBindView(OnBind listener)
    {
        obd = listener;
    }

    @Override
    public View getView(ViewGroup container, int position) {
        Context context = container.getContext();
        // Inflates without attaching to the container; a position beyond the registered pages
        // throws from List.get.
        return LayoutInflater.from(context).inflate(mLayoutRes.get(position), container, false);
    }

    @Override
    public void onBind(View view, int position) {
        if(obd!=null)
            obd.onBind(view, position);
    }

    @Override
    public int getCount() {
        return mLayoutRes.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are looked up by the same index as layouts, as added by addPage.
        return mTitles.get(position);
    }
}
