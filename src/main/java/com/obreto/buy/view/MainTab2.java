package com.obreto.buy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.obreto.buy.ctrl.MainTab2Ctrl;

/**
 * Tab root holding the list (R.id.recyclerview); the presenter is fetched after inflation, takes
 * this view on attach and drops it on detach. Neither runs in edit mode.
 */
public class MainTab2 extends LinearLayout {
    private MainTab2Ctrl.Presenter presenter;

    public MainTab2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        if (presenter == null) {
            presenter = MainTab2Ctrl.getPresenter();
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
