package com.obreto.buy.util;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Screen size and font helpers shared by the views.
 */
public class Utils {
    /** The app's one typeface, loaded once from assets. */
    private static Typeface typeface;

    /** Sets the app's typeface on view, or on every TextView below it. */
    public static void applyFont(Context context, View view) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DejaVuSans.ttf");
        }
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFont(context, group.getChildAt(i));
            }
        }
    }

    /** The TextView that shows the toolbar's title, or null while it has none. */
    public static TextView getTitleView4Toolbar(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().equals(toolbar.getTitle())) {
                return (TextView) child;
            }
        }
        return null;
    }

    /**
     * Height for the screen width less the two insets (in dp) at the ratio w:h. For example, 360dp
     * wide with insets 0 and 4 at 760:510 gives 356dp * 510 / 760.
     */
    public static int getHeightByWidth(Context context, float leftDp, float rightDp, int w, int h) {
        int width = getScreenWidth(context) - dip2px(context, leftDp) - dip2px(context, rightDp);
        return width * h / w;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
