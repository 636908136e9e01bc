/*
 * Shows the user's product list in a RecyclerView, taking the list from UserService when the
 * adapter is built and inflating each row from the layout passed in. Binding fills whichever
 * title, subtitle, price, counter and heart views the row layout has, and loads the picture with
 * Glide. Tapping a row opens ProductDetailActivity, and the row's long-press menu removes it and
 * uncollects the product. All binding work runs inside one try block, so a failure is logged
 * rather than thrown.
 */
package com.obreto.buy.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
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

public class MyProductRecyclerViewAdapter extends RecyclerView.Adapter<MyProductRecyclerViewAdapter.ViewHolder> {
    private final static Logger log = LoggerFactory.getLogger(MyProductRecyclerViewAdapter.class);

    /**
     * Backing list for positions and the item count; the context-menu handler removes entries from
     * it in place.
     */
    private List<Item> mValues;
    private final TypedValue mTypedValue = new TypedValue();
    private int mBackground;
    /**
     * Static, so the height handed to new holders is whatever the most recently constructed
     * adapter of this class computed, across all instances.
     */
    private static int mItemHeight;
    /**
     * Layout resource inflated for every row; the adapter has a single view type.
     */
    private int mItemRes;

    /**
     * A position outside 0..getItemCount()-1 throws IndexOutOfBoundsException, as List.get does.
     */
    public Item getValueAt(int position)
    {
        return mValues.get(position);
    }
    public List<Item> getItems()
    {
        return mValues;
    }

    public MyProductRecyclerViewAdapter(Context context, int itemRes) {
        // Resolves the theme's selectableItemBackground to a resource id, so each row gets the
        // standard touch feedback as its background.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;
        // Image height is half of what Utils.getHeightByWidth returns for these arguments, e.g. a
        // result of 400 gives 200.
        mItemHeight = Utils.getHeightByWidth(context, 8, 0, 760, 510)/2;
        mValues = UserService.getProductList();
        mItemRes = itemRes;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mItemRes, parent, false);

        view.setBackgroundResource(mBackground);
        return new ViewHolder(view, mItemHeight);
    }

    /**
     * Shows the item's collection count and sets the love2 drawable when UserService reports the
     * product as collected, love otherwise. Either view may be absent from the layout and is then
     * skipped.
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
            // The listeners below read holder.mBoundItem when they fire, so they act on the item
            // most recently bound to this holder.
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

            // Each bind replaces the previous listener, so a recycled row never keeps an old
            // item's handler.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, ProductDetailActivity.class);
                    intent.putExtra(ProductDetailActivity.EXTRA_NAME, holder.mBoundItem.getTitle());
                    intent.putExtra(ProductDetailActivity.EXTRA_IMAGE, holder.mBoundItem.getImage());
                    // The type extra is always ITEM_PRODUCT here, whatever the item's own type.
                    intent.putExtra(ProductDetailActivity.EXTRA_TYPE, EItemType.ITEM_PRODUCT.toInt());
                    intent.putExtra(ProductDetailActivity.EXTRA_DETAILKEY, holder.mBoundItem.getDetailKey());
                    intent.putExtra(ProductDetailActivity.EXTRA_STATISTICS, holder.mBoundItem.getStatistics());
                    context.startActivity(intent);

                    // Records the item in UserService as current product or current space by its
                    // own type; any other type records nothing.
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

            // Long-press menu with one entry that deletes this row and uncollects its product.
            holder.mView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
            {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    menu.add("删除").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The index is looked up when the entry is chosen, so rows removed
                            // since binding don't shift it; notifyItemRemoved then animates just
                            // that row away.
                            int ind = mValues.indexOf(holder.mBoundItem);
                            mValues.remove(ind);
                            notifyItemRemoved(ind);
                            // Uncollects by the detail key of the item the holder still references
                            // after the local removal.
                            UserService.uncollectProduct(holder.mBoundItem.getDetailKey());
                            return true;
                        }
                    });
                }
            });

            // Loads getImage() when it is non-null, otherwise the drawable id from getResId(),
            // center-cropped to fill the view.
            if(holder.mImageView!=null)
                Glide.with(holder.mImageView.getContext())
                        .load(holder.mBoundItem.getImage() == null ? holder.mBoundItem.getResId() : holder.mBoundItem.getImage())
                        .centerCrop()
                        .into(holder.mImageView);
        }
        catch (Exception e)
        {
            // Any exception from binding is logged with its stack trace and swallowed, leaving the
            // row filled only as far as it got.
            log.warn(e.toString(), e);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Caches the row's subviews once per inflated view; every field but mView and the avatar is
     * null when the layout lacks that id, and binding checks for that.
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
            // The layout must contain R.id.avatar, since its params are replaced without a null
            // check; width matches the parent, height is imgHeight and weight is 1.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imgHeight, 1);
            mImageView.setLayoutParams(params);

            mTextView = (TextView) view.findViewById(android.R.id.text1);
            mTextView2 = (TextView) view.findViewById(android.R.id.text2);

            mTextView3 = (TextView) view.findViewById(R.id.loveCnt);
            mImageView2 = (ImageView) view.findViewById(R.id.loveIcon);
            mPriceView = (TextView) view.findViewById(R.id.price);

            // Applies the app font to the title and subtitle views.
            Utils.applyFont(view.getContext(), mTextView);
            Utils.applyFont(view.getContext(), mTextView2);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + mBoundItem.getTitle();
        }
    }
}
