/*
 * Third list page of MainTab1, bound to its presenter: fetched once after inflation, handed this
 * view on attach and released on detach, outside the layout editor only. MainTab1 scrolls it to
 * the top through the same presenter on selection.
 */
package com.obreto.buy.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.obreto.buy.ctrl.MainTab1View3Ctrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainTab1View3 extends RecyclerView {

    private static final Logger log = LoggerFactory.getLogger(MainTab1View3.class);
    private MainTab1View3Ctrl.Presenter presenter;

    /**
     * Fixed size tells RecyclerView adapter changes never resize the view itself.
     */
    public MainTab1View3(Context context, AttributeSet attrs) {
        super(context, attrs);
        log.debug("MainTab1View3");
        setHasFixedSize(true);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        if (presenter == null) {
            presenter = MainTab1View3Ctrl.getPresenter();
        }
        log.debug("onFinishInflate");
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            log.debug("onAttachedToWindow");
            // Depends on onFinishInflate having assigned the presenter; a view not built from XML
            // would have none.
            presenter.takeView(this);
        }
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode()) {
            log.debug("onDetachedFromWindow");
            // Mirrors takeView so each attach is matched by one drop.
            presenter.dropView(this);
        }
    }
}
