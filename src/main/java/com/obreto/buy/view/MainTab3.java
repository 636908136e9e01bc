package com.obreto.buy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.obreto.buy.ctrl.MainTab3Ctrl;

/**
 * Tab root holding the list (R.id.recyclerview); the presenter is fetched after inflation, takes
 * this view on attach and drops it on detach. Neither runs in edit mode.
 */
public class MainTab3 extends LinearLayout {
    private MainTab3Ctrl.Presenter presenter;

    public MainTab3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        if (presenter == null) {
            presenter = MainTab3Ctrl.getPresenter();
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            presenter.takeView(this);
        }
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode()) {
            presenter.dropView(this);
        }
    }
}
