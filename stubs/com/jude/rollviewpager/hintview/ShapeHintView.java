// Stand-in for the RollViewPager library (not served by any registry): a row of page marks, the
// current one drawn with the focus drawable.
package com.jude.rollviewpager.hintview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class ShapeHintView extends LinearLayout {

    public ShapeHintView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public abstract Drawable makeFocusDrawable();

    public abstract Drawable makeNormalDrawable();

    public void initView(int count) {
        removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView mark = new ImageView(getContext());
            mark.setPadding(6, 12, 6, 12);
            addView(mark);
        }
    }

    public void setCurrent(int current) {
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageDrawable(i == current ? makeFocusDrawable() : makeNormalDrawable());
        }
    }
}
