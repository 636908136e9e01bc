/*
 * Turns position 0 of an ItemRecyclerViewAdapter into a RollPagerView slideshow, while every later
 * position binds as an ordinary item. getItemViewType gives position 0 its own layout, and
 * onCreateViewHolder sizes that row to the shared mItemHeight. onBindViewHolder builds a
 * StaticPagerAdapter over the first item's roll images and reuses the parent's updtText and
 * setupOnClick for each slide.
 */
package com.obreto.buy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obreto.buy.R;
import com.obreto.buy.model.Item;
import com.obreto.buy.util.Utils;
import com.obreto.buy.view.LineHintView;
import com.bumptech.glide.Glide;
import com.jude.rollviewpager.RollPagerView;
import com.jude.rollviewpager.adapter.StaticPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstRollItemRecyclerViewAdapter extends ItemRecyclerViewAdapter {
    private final static Logger log = LoggerFactory.getLogger(FirstRollItemRecyclerViewAdapter.class);

    public FirstRollItemRecyclerViewAdapter(Context context, List<Item> items, int itemRes) {
        super(context, items, itemRes);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        // Only the slideshow row is stretched to full width and mItemHeight tall; other rows keep
        // the parent's sizing.
        if(viewType == R.layout.main_tab1_view1_list_item1){
            ViewGroup.LayoutParams lp = holder.mView.getLayoutParams();
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            lp.height = mItemHeight;
            holder.mView.setLayoutParams(lp);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if(position > 0) {
            super.onBindViewHolder(holder, position);
        }else{
            // Slides come from item 0's roll images. When that list is null or empty but the item
            // has its own image, the item itself becomes the single slide: it goes into a local
            // one-element list when the roll list is null, or is appended to the item's own empty
            // list, which later binds then find non-empty.
            Item item = getValueAt(position);
            final List<Item> rollImages =  item.getRollImages();
            final List<Item> itemAsSlide = new ArrayList<>(1);
            if((rollImages == null || rollImages.size() == 0)&& item.getImage() != null){
                if(rollImages == null) itemAsSlide.add(item);
                else rollImages.add(item);
            }
            // With no slide at all, nothing is set on the pager.
            if((rollImages != null && rollImages.size() > 0) || itemAsSlide.size() > 0){
                ((RollPagerView)holder.mView).setAnimationDurtion(1200);
                ((RollPagerView)holder.mView).setHintView(new LineHintView(holder.mView.getContext()));
                StaticPagerAdapter adapter = new StaticPagerAdapter() {
                    @Override
                    public View getView(ViewGroup container, int position) {
                        View v = LayoutInflater.from(container.getContext()).inflate(R.layout.list_item, container, false);
                        v.setPadding(0,0,0,0);
                        Item slide;
                        // Uses the same null test as getCount, so the index always refers to the
                        // list being counted.
                        if(rollImages == null)
                            slide = itemAsSlide.get(position);
                        else
                            slide = rollImages.get(position);
                        TextView tv = (TextView) v.findViewById(android.R.id.text1);
                        Utils.applyFont(container.getContext(), tv);
                        // Only the label is updated; passing null skips the second text view.
                        updtText(tv, null, slide);
                        ImageView imageView = (ImageView) v.findViewById(R.id.avatar);
                        // A failed image load is only logged; the slide is still returned with its
                        // click listener.
                        try {
                            Glide.with(container.getContext()).load(slide.getImage()).centerCrop().into(imageView);
                        }catch (Exception e){
                            log.warn(e.toString(), e);
                        }

                        v.setOnClickListener(setupOnClick(slide));
                        return v;
                    }

                    @Override
                    public int getCount() {
                        return rollImages == null ? itemAsSlide.size() : rollImages.size();
                    }
                };
                ((RollPagerView)holder.mView).setAdapter(adapter);
                // A single slide shows no page indicator.
                if(adapter.getCount() == 1)
                    ((RollPagerView)holder.mView).hideHintView();
                else
                    ((RollPagerView)holder.mView).showHintView();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 always uses the slideshow layout, whatever layout was passed to the
        // constructor.
        return position == 0 ? R.layout.main_tab1_view1_list_item1 : super.getItemViewType(position);
    }

}
