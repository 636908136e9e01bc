/*
 * Shows the user's space list from UserService in a RecyclerView, where the layout resource given
 * to the constructor is reported as the view type and then inflated from it. Each bound row shows
 * the item's home label or nothing and its Glide-loaded image. Tapping a row opens
 * ProductDetailActivity as a space, and the long-press menu removes the row and uncollects the
 * space. Image height is computed once in the constructor and read by every ViewHolder through the
 * static field.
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

public class MySpaceRecyclerViewAdapter extends RecyclerView.Adapter<MySpaceRecyclerViewAdapter.ViewHolder> {
    private final static Logger log = LoggerFactory.getLogger(MySpaceRecyclerViewAdapter.class);

    /**
     * Backing list for positions and count; the context-menu handler removes entries from it in
     * place.
     */
    private List<Item> mValues;
    private final TypedValue mTypedValue = new TypedValue();
    private int mBackground;
    private int mItemRes;
    /**
     * Static so the static ViewHolder can read it; the value is set by the most recently
     * constructed adapter of this class, so an adapter must exist before any holder is made.
     */
    private static int mItemHeight;

    public Item getValueAt(int position)
    {
        return mValues.get(position);
    }
    public List<Item> getItesm()
    {
        return mValues;
    }

    public MySpaceRecyclerViewAdapter(Context context, int itemRes) {
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;
        // The full result of Utils.getHeightByWidth is used here, not half of it as in the product
        // adapters.
        mItemHeight = Utils.getHeightByWidth(context, 0, 4, 760, 510);
        mValues = UserService.getSpaceList();
        mItemRes = itemRes;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout resource id returned by getItemViewType, so it is inflated
        // directly.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        view.setBackgroundResource(mBackground);
        return new ViewHolder(view);
    }

    /**
     * Builds the tap handler: it opens ProductDetailActivity with the space type extra, then
     * records the item in UserService as current product or space by its own type.
     */
    protected View.OnClickListener setupOnClick(final ViewHolder holder, final int postion)
    {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, ProductDetailActivity.class);
                intent.putExtra(ProductDetailActivity.EXTRA_NAME, holder.mBoundItem.getTitle());
                intent.putExtra(ProductDetailActivity.EXTRA_IMAGE, holder.mBoundItem.getImage());
                intent.putExtra(ProductDetailActivity.EXTRA_TYPE, EItemType.ITEM_SPACE.toInt());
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
        };
    }

    /**
     * With a non-empty home label, the first view shows it and the second is hidden; with a null
     * or empty label both are hidden. A null view is skipped.
     */
    protected void updtText(TextView mTextView, TextView mTextView2, Item item)
    {
        String text = item.getHomeLable();
        if(text!=null&&text.length()>0) {
            if(mTextView!=null) {
                mTextView.setVisibility(View.VISIBLE);
                mTextView.setText(text);
            }
            if(mTextView2!=null)
                mTextView2.setVisibility(View.GONE);
        }
        else {
            if(mTextView!=null)
                mTextView.setVisibility(View.GONE);
            if(mTextView2!=null)
                mTextView2.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            // Listeners read holder.mBoundItem when they fire, so they act on the item most
            // recently bound here.
            holder.mBoundItem = mValues.get(position);
            updtText(holder.mTextView, holder.mTextView2, holder.mBoundItem);

            if(holder.mImageView!=null) {
                Glide.with(holder.mImageView.getContext())
                        .load(holder.mBoundItem.getImage()==null?holder.mBoundItem.getResId():holder.mBoundItem.getImage())
                        .centerCrop()
                        .into(holder.mImageView);
            }
            // Replaces any listener left by a previous bind of this recycled view.
            holder.mView.setOnClickListener(setupOnClick(holder, position) );

            holder.mView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
            {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    menu.add("删除").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The index is found when the entry is chosen, so earlier removals
                            // don't shift it.
                            int ind = mValues.indexOf(holder.mBoundItem);
                            mValues.remove(ind);
                            notifyItemRemoved(ind);
                            UserService.uncollectSpace(holder.mBoundItem.getDetailKey());
                            return true;
                        }
                    });
                }
            });
        }
        catch (Exception e)
        {
            // Binding errors are logged and swallowed; the row stays filled only as far as it got.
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
        public final TextView mTextView2;
        public Item mBoundItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (ImageView) view.findViewById(R.id.avatar);
            mTextView = (TextView) view.findViewById(android.R.id.text1);
            mTextView2 = (TextView) view.findViewById(android.R.id.text2);

            // The avatar keeps its layout's params object; only width becomes MATCH_PARENT and
            // height the static mItemHeight.
            if(mImageView!=null)
            {
                ViewGroup.LayoutParams params = mImageView.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = mItemHeight;
                mImageView.setLayoutParams(params);
            }
            if(mTextView!=null)
                Utils.applyFont(mTextView.getContext(), mTextView);
        }

        @Override
        public String toString() {
            // Uses the item's getText() value.
            return super.toString() + " '" + mBoundItem.getText();
        }
    }

}
