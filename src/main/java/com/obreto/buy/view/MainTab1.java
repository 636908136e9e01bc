/*
 * Home tab holding a ViewPager of three list pages, a TabLayout and a search button. Its presenter
 * is fetched when inflation finishes, takes the view on attach and drops it on detach, so
 * onAttachedToWindow depends on onFinishInflate having run first. Each attach builds a fresh pager
 * adapter and each detach swaps in an empty one, so the pages are rebuilt every time the tab
 * returns to the window.
 */
package com.obreto.buy.view;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obreto.buy.R;
import com.obreto.buy.SearchableActivity;
import com.obreto.buy.adapter.ViewCtrlPagerAdapter;
import com.obreto.buy.ctrl.MainTab1Ctrl;
import com.obreto.buy.ctrl.MainTab1View1Ctrl;
import com.obreto.buy.ctrl.MainTab1View2Ctrl;
import com.obreto.buy.ctrl.MainTab1View3Ctrl;
import com.obreto.buy.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainTab1 extends LinearLayout {

    private static final Logger log = LoggerFactory.getLogger(MainTab1.class);
    private MainTab1Ctrl.Presenter presenter = null;
    /**
     * Only set outside edit mode; stays null in the layout editor preview.
     */
    private AppCompatActivity activity = null;
    private ViewPager viewPager;

    public MainTab1(Context context, AttributeSet attrs) {
        super(context, attrs);
        log.debug("MainTab1");
        // The casts throw ClassCastException if either wrapper layer or the final context has
        // another type.
        if (!isInEditMode()) {
            // unwrap two context wrapper layers to reach the activity
            activity  = (AppCompatActivity) ((ContextWrapper) ((ContextWrapper) context).getBaseContext()).getBaseContext();
        }
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        log.debug("onFinishInflate");
        // Kept if already set, so a repeat inflation does not fetch the presenter again.
        if (presenter == null) {
            presenter = MainTab1Ctrl.getPresenter();
        }
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            log.debug("onAttachedToWindow");
            //初始化Pager部分
             viewPager = (ViewPager)findViewById(R.id.viewpager);
            // Built here rather than at inflation because detach leaves the pager with an empty
            // adapter.
            setupViewPager(viewPager);
            //Tabs
            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
            Utils.applyFont(getContext(), tabLayout);
            // 搜索按钮
            ImageView search_button = (ImageView) findViewById(R.id.search_button);
            // Starts the search activity from this view's context on each tap.
            search_button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent wordIntent = new Intent(getContext(), SearchableActivity.class);
                    getContext().startActivity(wordIntent);
                }
            });
             presenter.takeView(this);
        }
    }
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode()) {
            log.debug("onDetachedFromWindow");
            presenter.dropView(this);
            try {
                // Giving the pager an empty adapter makes it tear down the pages of the previous
                // adapter; any exception from that is ignored.
                viewPager.setAdapter(new PagerAdapter() {
                    @Override
                    public int getCount() {
                        return 0;
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object object) {
                        return false;
                    }
                });
            } catch (Exception e) {
            }
        }
    }
    private void setupViewPager(ViewPager view) {
        ViewCtrlPagerAdapter adapter = new ViewCtrlPagerAdapter();
        // Tab order here must match the positions handled in onPageSelected below: 0, 1 and 2.
        adapter.addPath(new MainTab1View1Ctrl(), "精选");
        adapter.addPath(new MainTab1View2Ctrl(), "专场");
        adapter.addPath(new MainTab1View3Ctrl(), "原创");
        view.setAdapter(adapter);
        view.setCurrentItem(0);
        view.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Selecting a tab scrolls that page's list back to its first item; for example,
                // swiping to position 1 resets the second page. Other positions are ignored.
                switch (position) {
                    case 0:MainTab1View1Ctrl.getPresenter().scrollToPosition(0);break;
                    case 1: MainTab1View2Ctrl.getPresenter().scrollToPosition(0);break;
                    case 2: MainTab1View3Ctrl.getPresenter().scrollToPosition(0);break;
                    default: break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }
}
