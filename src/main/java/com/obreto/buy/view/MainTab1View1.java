/*
 * RecyclerView page bound to its presenter: the presenter is fetched once after inflation, takes
 * this view on attach and drops it on detach, with those calls skipped in the layout editor.
 * MainTab1 calls scrollToPosition on the same static presenter when this page is selected.
 */
package com.obreto.buy.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.obreto.buy.ctrl.MainTab1View1Ctrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainTab1View1 extends RecyclerView {

    private static final Logger log = LoggerFactory.getLogger(MainTab1View1.class);
    private MainTab1View1Ctrl.Presenter presenter;

    /**
     * Fixed size tells RecyclerView that adapter changes do not alter this view's own size.
     */
    public MainTab1View1(Context context, AttributeSet attrs) {
        super(context, attrs);
        log.debug("MainTab1View1");
        setHasFixedSize(true);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        if (presenter == null) {
             presenter = MainTab1View1Ctrl.getPresenter();
        }
        log.debug("onFinishInflate");
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            log.debug("onAttachedToWindow");
            // Relies on onFinishInflate having set the presenter; a view built without inflation
            // would hit a null presenter here.
            presenter.takeView(this);
        }
    }
    @Override
    protected void onDetachedFromWindow() {
        log.debug("onDetachedFromWindow");
        super.onDetachedFromWindow();
        if (!isInEditMode()) {
            presenter.dropView(this);
        }
    }
}
