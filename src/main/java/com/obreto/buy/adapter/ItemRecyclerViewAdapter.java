/*
 * Binds a list of Item values to rows of one layout chosen by the caller, loads each item's
 * picture with Glide, and opens ProductDetailActivity when a row is tapped. The layout id is the
 * view type and is inflated directly. ViewHolder looks up an optional avatar image and text1 label
 * and sizes the image to the shared static mItemHeight. Subclasses reuse updtText and setupOnClick
 * to label and wire their own views.
 */
package com.obreto.buy.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obreto.buy.ProductDetailActivity;
import com.obreto.buy.R;
import com.obreto.buy.model.Item;
import com.obreto.buy.service.UserService;
import com.obreto.buy.util.Utils;
import com.bumptech.glide.Glide;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemRecyclerViewAdapter
        extends RecyclerView.Adapter<ItemRecyclerViewAdapter.ViewHolder> {
    private final static Logger log = LoggerFactory.getLogger(ItemRecyclerViewAdapter.class);
    private List<Item> mValues;
    private final TypedValue mTypedValue = new TypedValue();
    private int mBackground;
    /**
     * Static and protected, so each constructor recomputes it for every instance and subclasses
     * read the same value.
     */
    protected static int mItemHeight = 0;
    private int mItemRes;
    public ItemRecyclerViewAdapter(Context context, List<Item> items, int itemRes) {
        // Resolves the theme's selectableItemBackground once; the resulting resource is set on
        // every inflated row.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;
        mItemHeight = Utils.getHeightByWidth(context, 0, 4, 760, 510);
        // The list is kept as given, so changes made through getItesm show up in the adapter, and
        // the caller must notify the adapter of them.
        mValues = items;
        mItemRes = itemRes;
    }

    public Item getValueAt(int position){
        return mValues.get(position);
    }
    public List<Item> getItesm(){
        return mValues;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        view.setBackgroundResource(mBackground);
        return new ViewHolder(view);
    }
    /**
     * Passes title, image, type, detail key and statistics as extras to ProductDetailActivity.
     * After starting it, product and space items are also recorded in UserService as the current
     * one; other types only start the activity.
     */
    protected View.OnClickListener setupOnClick(final Item item){
        return new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, ProductDetailActivity.class);
                intent.putExtra(ProductDetailActivity.EXTRA_NAME, item.getTitle());
                intent.putExtra(ProductDetailActivity.EXTRA_IMAGE, item.getImage());
                intent.putExtra(ProductDetailActivity.EXTRA_TYPE, item.getType().toInt());
                intent.putExtra(ProductDetailActivity.EXTRA_DETAILKEY, item.getDetailKey());
                intent.putExtra(ProductDetailActivity.EXTRA_STATISTICS, item.getStatistics());
                context.startActivity(intent);
                switch (item.getType()) {
                    case ITEM_PRODUCT:
                        UserService.setCurentProduct(item);
                        break;
                    case ITEM_SPACE:
                        UserService.setCurentSpace(item);
                        break;
                }
            }
        };
    }

    /**
     * The label is the trimmed home label, so "  New " shows as "New". A null or blank label hides
     * the first view; the second view is hidden in both cases.
     */
    protected void updtText(TextView mTextView, TextView mTextView2, Item item) {
        String text =  item.getHomeLable();
        if(text == null)
            text = "";
        text = text.trim();
        if(text != null && text.length() > 0){
            if(mTextView != null) {
                mTextView.setVisibility(View.VISIBLE);
                mTextView.setText(text);
            }
            if(mTextView2 != null){
                mTextView2.setVisibility(View.GONE);
            }
        }else{
            if(mTextView != null) {
                mTextView.setVisibility(View.GONE);
            }
            if(mTextView2 != null){
                mTextView2.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            holder.mBoundItem = mValues.get(position);
            updtText(holder.mTextView, null, holder.mBoundItem);
            if(holder.mImageView != null) {
                // An image URL is preferred; the item's resource id is loaded only when getImage
                // is null.
                Glide.with(holder.mImageView.getContext()).load(holder.mBoundItem.getImage() == null ? holder.mBoundItem.getResId() : holder.mBoundItem.getImage()).centerCrop().into(holder.mImageView);
            }
            holder.mView.setOnClickListener(setupOnClick(holder.mBoundItem));
        }catch(Exception e){
            log.warn(e.toString(), e);
        }
    }
    @Override
    public int getItemViewType(int position) {
        return mItemRes;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageView;
        public final TextView mTextView;
        public Item mBoundItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (ImageView) view.findViewById(R.id.avatar);
            mTextView = (TextView) view.findViewById(android.R.id.text1);
            // Both views are optional in the layout; a missing avatar or text1 stays null and is
            // skipped here and when binding.
            if(mImageView != null){
                ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
                lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                lp.height = mItemHeight;
                mImageView.setLayoutParams(lp);
            }
            if(mTextView != null)
                Utils.applyFont(mTextView.getContext(),mTextView);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mBoundItem.getTitle();
        }
    }
}
