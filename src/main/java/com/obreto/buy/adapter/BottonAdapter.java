/*
 * Supplies the bottom tabs of an indicator, one image per tab taken from a fixed array of selector
 * drawables.
 */
package com.obreto.buy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obreto.buy.R;
import com.shizhefei.view.indicator.Indicator;

public class BottonAdapter extends Indicator.IndicatorAdapter {
    /**
     * Array order is tab order, and getCount returns its length, so adding a drawable adds a tab.
     */
    private int[] tabIcons = {
        R.drawable.maintab_1_selector,
        R.drawable.maintab_2_selector,
        R.drawable.maintab_3_selector,
        R.drawable.maintab_4_selector
    };
    private LayoutInflater inflater;

    public BottonAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return tabIcons.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        ImageView v;

        // A recycled view is reused with only its icon changed; otherwise tab_main is inflated,
        // and its root must be an ImageView for the cast.
        if (convertView == null) {
            v = (ImageView) inflater.inflate(R.layout.tab_main, container, false);
        } else {
            v = (ImageView) convertView;
        }

        v.setImageResource(tabIcons[position]);
        return v;
    }
}
