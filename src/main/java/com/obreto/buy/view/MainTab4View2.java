/*
 * Second page of MainTab4's pager, tied to its presenter: fetched after inflation, handed this
 * view on attach and released on detach, except in the layout editor. Because MainTab4 rebuilds
 * its adapter on each attach, this view goes through that cycle repeatedly.
 */
package com.obreto.buy.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.obreto.buy.ctrl.MainTab4View2Ctrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainTab4View2 extends RecyclerView {

    private static final Logger log = LoggerFactory.getLogger(MainTab4View2.class);
    private MainTab4View2Ctrl.Presenter presenter;

    /**
     * Fixed size lets RecyclerView avoid resizing this view when only adapter contents change.
     */
    public MainTab4View2(Context context, AttributeSet attrs) {
        super(context, attrs);
        log.debug("MainTab4View2");
        setHasFixedSize(true);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        if (presenter == null) {
            presenter = MainTab4View2Ctrl.getPresenter();
        }
        log.debug("onFinishInflate");
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            log.debug("onAttachedToWindow");
            // Needs the presenter assigned in onFinishInflate; without inflation it would still be
            // null.
            presenter.takeView(this);
        }
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode()) {
            log.debug("onDetachedFromWindow");
            // Pairs with takeView in onAttachedToWindow for every attach and detach cycle.
            presenter.dropView(this);

        }
    }
}
