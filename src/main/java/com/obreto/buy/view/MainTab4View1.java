/*
 * First page of MainTab4's pager, bound to its presenter: fetched once after inflation, given this
 * view on attach and released on detach, with presenter calls skipped in the layout editor.
 * MainTab4 adds it as a page through a new controller on every attach.
 */
package com.obreto.buy.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.obreto.buy.ctrl.MainTab4View1Ctrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainTab4View1 extends RecyclerView {

    private static final Logger log = LoggerFactory.getLogger(MainTab4View1.class);
    private MainTab4View1Ctrl.Presenter presenter;

    /**
     * Fixed size tells RecyclerView adapter changes do not alter this view's own size.
     */
    public MainTab4View1(Context context, AttributeSet attrs) {
        super(context, attrs);
        log.debug("MainTab4View1");
        setHasFixedSize(true);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        if (presenter == null) {
            presenter = MainTab4View1Ctrl.getPresenter();
        }
        log.debug("onFinishInflate");
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            log.debug("onAttachedToWindow");
            // Relies on onFinishInflate having set the presenter; a view built without inflation
            // would meet a null presenter.
            presenter.takeView(this);
        }
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode()) {
            log.debug("onDetachedFromWindow");
            // Matches the takeView above so each attach has one drop.
            presenter.dropView(this);
        }
    }
}
