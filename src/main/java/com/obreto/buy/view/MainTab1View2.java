/*
 * Second list page of MainTab1, tied to its presenter: fetched after inflation, given this view on
 * attach and released on detach, except in the layout editor. MainTab1 resets its scroll through
 * the same presenter when the page is selected.
 */
package com.obreto.buy.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.obreto.buy.ctrl.MainTab1View2Ctrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainTab1View2 extends RecyclerView {

    private static final Logger log = LoggerFactory.getLogger(MainTab1View2.class);
    private MainTab1View2Ctrl.Presenter presenter;

    /**
     * Fixed size lets RecyclerView skip relayout of this view when only adapter contents change.
     */
    public MainTab1View2(Context context, AttributeSet attrs) {
        super(context, attrs);
        log.debug("MainTab1View2");
        setHasFixedSize(true);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        if (presenter == null) {
            presenter = MainTab1View2Ctrl.getPresenter();
        }
        log.debug("onFinishInflate");
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            log.debug("onAttachedToWindow");
            // Needs the presenter from onFinishInflate; without inflation it would still be null.
            presenter.takeView(this);
        }
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        log.debug("onDetachedFromWindow");
        if (!isInEditMode()) {
            // Pairs with takeView in onAttachedToWindow for each attach and detach cycle.
            presenter.dropView(this);
        }
    }

}
