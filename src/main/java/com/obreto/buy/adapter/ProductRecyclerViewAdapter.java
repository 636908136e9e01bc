/*
 * Shows a caller-supplied list of product items in a RecyclerView, inflating every row from one
 * layout resource. Binding fills the title, subtitle, price, collection count and heart icon where
 * the row layout has them, loads the image with Glide and opens ProductDetailActivity on tap. The
 * image height is computed in the constructor, kept in a static field and handed to each new
 * ViewHolder, which sizes its avatar view with it.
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
import com.obreto.buy.model.EItemType;
import com.obreto.buy.model.Item;
import com.obreto.buy.service.UserService;
import com.obreto.buy.util.Utils;
import com.bumptech.glide.Glide;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductRecyclerViewAdapter extends RecyclerView.Adapter<ProductRecyclerViewAdapter.ViewHolder> {
    private final static Logger log = LoggerFactory.getLogger(ProductRecyclerViewAdapter.class);

    /**
     * Holds the list passed in, as given; getItems returns this same list, so changes made through
     * it show up here and the caller must notify the adapter.
     */
    private List<Item> mValues;
    private final TypedValue mTypedValue = new TypedValue();
    private int mBackground;
    /**
     * Static, so the last constructed adapter of this class sets the height for holders created by
     * all instances.
     */
    private static int mItemHeight;
    private int mItemRes;

    public Item getValueAt(int position)
    {
        return mValues.get(position);
    }
    public List<Item> getItems()
    {
        return mValues;
    }

    /**
     * items must be non-null, since getItemCount calls size() on it.
     */
    public ProductRecyclerViewAdapter(Context context, List<Item> items, int itemRes) {
        // Resolves the theme's selectableItemBackground so each row gets the standard touch
        // feedback.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;
        // Half of Utils.getHeightByWidth's result; e.g. 400 gives an image height of 200.
        mItemHeight = Utils.getHeightByWidth(context, 8, 0, 760, 510)/2;
        mValues = items;
        mItemRes = itemRes;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the one layout from the constructor; viewType is ignored.
        View view = LayoutInflater.from(parent.getContext()).inflate(mItemRes, parent, false);

        view.setBackgroundResource(mBackground);
        return new ViewHolder(view, mItemHeight);
    }

    /**
     * The count comes from item.getCollection(); the icon is love2 when UserService reports the
     * product collected and love otherwise.
     */
    private void updtStatistics(final ViewHolder holder, Item item)
    {
        if(holder.mTextView3!=null)
        {
            holder.mTextView3.setText(String.valueOf(item.getCollection()));
        }
        if(holder.mImageView2!=null)
        {
            if(UserService.isProductCollected(item.getDetailKey()))
                holder.mImageView2.setImageResource(R.drawable.love2);
            else
                holder.mImageView2.setImageResource(R.drawable.love);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            // The click listener reads holder.mBoundItem when it fires, so a recycled row acts on
            // its current item.
            holder.mBoundItem = mValues.get(position);
            if(holder.mTextView!=null) {
                holder.mTextView.setText(holder.mBoundItem.getTitle());
            }
            if(holder.mTextView2!=null) {
                holder.mTextView2.setText(holder.mBoundItem.getSubTitle());
            }

            if(holder.mPriceView!=null) {
                holder.mPriceView.setText(holder.mBoundItem.getPrice());
            }

            updtStatistics(holder, holder.mBoundItem);

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, ProductDetailActivity.class);
                    intent.putExtra(ProductDetailActivity.EXTRA_NAME, holder.mBoundItem.getTitle());
                    intent.putExtra(ProductDetailActivity.EXTRA_IMAGE, holder.mBoundItem.getImage());
                    // Always sends ITEM_PRODUCT as the type extra; the switch below records the
                    // item in UserService by its own type, storing nothing for other types.
                    intent.putExtra(ProductDetailActivity.EXTRA_TYPE, EItemType.ITEM_PRODUCT.toInt());
                    intent.putExtra(ProductDetailActivity.EXTRA_DETAILKEY, holder.mBoundItem.getDetailKey());
                    intent.putExtra(ProductDetailActivity.EXTRA_STATISTICS, holder.mBoundItem.getStatistics());
                    context.startActivity(intent);

                    switch (holder.mBoundItem.getType()) {
                        case ITEM_PRODUCT:
                            UserService.setCurentProduct(holder.mBoundItem);
                            break;
                        case ITEM_SPACE:
                            UserService.setCurentSpace(holder.mBoundItem);
                            break;
                    }
                }
            });

            // Loads getImage() when it is non-null, otherwise the drawable id from getResId(),
            // center-cropped.
            if(holder.mImageView!=null) {
                Glide.with(holder.mImageView.getContext())
                        .load(holder.mBoundItem.getImage() == null ? holder.mBoundItem.getResId() : holder.mBoundItem.getImage())
                        .centerCrop()
                        .into(holder.mImageView);
            }
        }
        catch (Exception e)
        {
            // Binding failures are logged with their stack trace and swallowed.
            log.warn(e.toString(), e);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Subview references are looked up once per inflated row; a missing id leaves that field null,
     * which binding checks, except for the required avatar.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageView;
        public final TextView mTextView;
        public final TextView mTextView2;
        public final TextView mTextView3;
        public final ImageView mImageView2;
        public final TextView mPriceView;
        public Item mBoundItem;

        public ViewHolder(View view, int imgHeight) {
            super(view);
            mView = view;
            mImageView = (ImageView) view.findViewById(R.id.avatar);
            // R.id.avatar must exist in the layout, since its params are set unconditionally: full
            // width, the passed height and weight 1.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imgHeight, 1);
            mImageView.setLayoutParams(params);

            mTextView = (TextView) view.findViewById(android.R.id.text1);
            mTextView2 = (TextView) view.findViewById(android.R.id.text2);

            mTextView3 = (TextView) view.findViewById(R.id.loveCnt);
            mImageView2 = (ImageView) view.findViewById(R.id.loveIcon);
            mPriceView = (TextView) view.findViewById(R.id.price);

            Utils.applyFont(view.getContext(), mTextView);
            Utils.applyFont(view.getContext(), mTextView2);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + mBoundItem.getTitle();
        }
    }
}
