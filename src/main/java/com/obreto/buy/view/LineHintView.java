/*
 * Page indicator for RollPagerView that draws each page as a 16dp by 2dp bar, plain white for the
 * current page and white at 0x66 alpha for the rest.
 */
package com.obreto.buy.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.obreto.buy.util.Utils;
import com.jude.rollviewpager.hintview.ShapeHintView;

/**
 * Page hint for RollPagerView: one short line per page, the current one opaque.
 */
public class LineHintView extends ShapeHintView {

    public LineHintView(Context context) {
        super(context);
    }

    @Override
    public Drawable makeFocusDrawable() {
        return line(Color.WHITE);
    }

    @Override
    public Drawable makeNormalDrawable() {
        return line(0x66FFFFFF);
    }

    private Drawable line(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // Sizes are converted from dp to pixels for this screen. At density 2 that gives 32 by 4
        // pixels, after rounding 32.5 and 4.5 down.
        drawable.setSize(Utils.dip2px(getContext(), 16), Utils.dip2px(getContext(), 2));
        return drawable;
    }
}
