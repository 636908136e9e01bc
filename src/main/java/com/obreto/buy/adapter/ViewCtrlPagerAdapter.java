/*
 * Pager adapter whose pages are Paths. Each page view is inflated through
 * FramePathContainerView.inflatePath when the pager asks for it, and its Mortar scope is destroyed
 * when the pager drops it. Paths and titles live in two parallel lists, so position n of one
 * always matches position n of the other.
 */
package com.obreto.buy.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.obreto.buy.view.FramePathContainerView;

import flow.path.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages built from Paths, each inflated from its @Layout the way the Flow container does; the
 * titles feed TabLayout.
 */
public class ViewCtrlPagerAdapter extends PagerAdapter {
    private final List<Path> paths = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public void addPath(Path path, String title) {
        paths.add(path);
        titles.add(title);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view itself is the key returned to the pager, which isViewFromObject relies on.
        View view = FramePathContainerView.inflatePath(paths.get(position), container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // The view is detached first, then the scope it was inflated in is ended.
        FramePathContainerView.destroyScope((View) object);
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
