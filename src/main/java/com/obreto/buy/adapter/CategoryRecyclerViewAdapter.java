/*
 * Shows a two-level category list in one RecyclerView, where parent rows (parentId not above 0)
 * expand in place, with their children inserted as rows directly below. At most one parent is
 * expanded at a time. curChildPos and curChildCnt record where its children sit in mValues and how
 * many there are, and a parent click inserts, removes or swaps these rows, then smooth-scrolls.
 * Tapping a child row stores it in the static curentCategory and starts CategoryActivity;
 * getCurentCategory reads it back. The view type is the layout resource itself, so
 * onCreateViewHolder inflates whatever getItemViewType returns.
 */
package com.obreto.buy.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obreto.buy.CategoryActivity;
import com.obreto.buy.R;
import com.obreto.buy.model.Category;
import com.obreto.buy.util.Utils;
import com.bumptech.glide.Glide;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Category}.
 */
public class CategoryRecyclerViewAdapter extends RecyclerView.Adapter<CategoryRecyclerViewAdapter.ViewHolder> {
    private static final Logger log = LoggerFactory.getLogger(CategoryRecyclerViewAdapter.class);
    /**
     * Static so the static ViewHolder can size its image; each constructor call overwrites it, so
     * the latest adapter's value applies to all instances.
     */
    private static int mItemHeight;
    /**
     * Last child row tapped; shared by every instance and kept after the adapter is gone.
     */
    private static Category curentCategory;
    private final int mBackground;
    private final List<Category> mValues;
    /**
     * Index in mValues of the first inserted child row; 0 means nothing is expanded, because
     * children always sit at least one row after their parent.
     */
    private int curChildPos = 0;
    private int curChildCnt = 0;
    /**
     * Captured when a holder is created and used by the scroll helpers; the list's layout manager
     * must be a LinearLayoutManager or a subclass for the cast.
     */
    private RecyclerView parentView;
    private LinearLayoutManager layoutManager;

    /**
     * The given list is changed in place when parents expand or collapse, and getItems returns
     * that same list.
     */
    public CategoryRecyclerViewAdapter(Context context, List<Category> categories) {
        final TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
        mBackground = typedValue.resourceId;
        // Image height for parent rows, computed once here from the context and these constants.
        mItemHeight = Utils.getHeightByWidth(context, 0, 4, 750, 386);
        mValues = categories;
    }

    public List<Category> getItems() {
        return mValues;
    }

    public static Category getCurentCategory() {
        return curentCategory;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        view.setBackgroundResource(mBackground);
        parentView = (RecyclerView) parent;
        layoutManager = (LinearLayoutManager) parentView.getLayoutManager();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Any exception while binding is logged and swallowed, and the row keeps whatever it
        // showed before.
        try {
            final Category c = mValues.get(position);
            holder.mBoundCategory = c;
            if (holder.mTextView != null) {
                holder.mTextView.setText(c.getTitle());
            }
            // Child rows only open CategoryActivity; the holder's bound category is read at click
            // time, so a recycled holder opens its current category.
            if (c.getParentId() > 0) {
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        curentCategory = holder.mBoundCategory;
                        final Context context = v.getContext();
                        final Intent intent = new Intent(context, CategoryActivity.class);
                        context.startActivity(intent);
                    }
                });
            } else {
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    // Scrolls so the view's top edge, less its top margin, lines up with the
                    // list's top padding.
                    public void scrollTop(View view) {
                        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                        int top = layoutManager.getDecoratedTop(view) - params.topMargin;
                        int start = layoutManager.getPaddingTop();
                        parentView.smoothScrollBy(0, top - start);
                    }

                    // Like the one-view form, but adds i times the full height of v, margins
                    // included, to aim past rows that have not yet moved into place.
                    private void scrollTop(View view, View v, int i) {
                        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                        int top = layoutManager.getDecoratedTop(view) - params.topMargin;
                        int start = layoutManager.getPaddingTop();
                        RecyclerView.LayoutParams vParams = (RecyclerView.LayoutParams) v.getLayoutParams();
                        int vTop = layoutManager.getDecoratedTop(v) - vParams.topMargin;
                        int vBottom = layoutManager.getDecoratedBottom(v) + vParams.bottomMargin;
                        parentView.smoothScrollBy(0, top - start + (vBottom - vTop) * i);
                    }

                    @Override
                    public void onClick(View v) {
                        // Example: parents A, B, C sit at 0, 1, 2, and B has three children.
                        // Clicking B (opos 0, pos 1) inserts them at 2, giving curChildPos 2 and
                        // curChildCnt 3. Clicking C (pos 5) takes the first branch: its children
                        // go in at 6, the three at 2 are removed, and curChildPos becomes 3.
                        // Clicking C again (pos 2, opos 3) takes the last branch and collapses.
                        int opos = curChildPos;
                        int ocnt = curChildCnt;
                        Category c = holder.mBoundCategory;
                        int pos = mValues.indexOf(c);
                        // The expanded group lies above the clicked parent, or nothing is
                        // expanded. New children go in first at pos+1, which is past the old
                        // group, so removing the old group at opos afterwards still hits the right
                        // rows; curChildPos then shifts up by ocnt.
                        if (opos < pos + 1) {
                            curChildPos = pos + 1;
                            if (c.getChildren() != null) {
                                curChildCnt = c.getChildren().size();
                                mValues.addAll(curChildPos, c.getChildren());
                            } else {
                                curChildCnt = 0;
                            }
                            notifyItemRangeInserted(curChildPos, curChildCnt);
                            if (opos > 0) {
                                for (int j = 0; j < ocnt; ++j) {
                                    mValues.remove(opos);
                                }
                                notifyItemRangeRemoved(opos, ocnt);
                                curChildPos -= ocnt;
                            }
                            // If the old expanded parent was the first visible row, scrolling is
                            // anchored on the row at opos, offset by v's height for each parent
                            // row between the old group and the clicked one. Otherwise the clicked
                            // row is scrolled to the top.
                            if (layoutManager.findFirstVisibleItemPosition() == opos - 1) {
                                if (opos + ocnt == pos) {
                                    scrollTop(layoutManager.findViewByPosition(opos));
                                } else {
                                    scrollTop(layoutManager.findViewByPosition(opos), v, pos - opos - ocnt);
                                }
                            } else {
                                scrollTop(v);
                            }
                        } else if (opos > pos + 1) { // 打开另一个大分类
                            if (opos > 0) {
                                for (int i = 0; i < ocnt; ++i) {
                                    mValues.remove(opos);
                                }
                                notifyItemRangeRemoved(opos, ocnt);
                            }
                            scrollTop(v);
                            curChildPos = pos + 1;
                            if (c.getChildren() != null) {
                                curChildCnt = c.getChildren().size();
                                mValues.addAll(curChildPos, c.getChildren());
                            } else {
                                curChildCnt = 0;
                            }
                            notifyItemRangeInserted(curChildPos, curChildCnt);
                        } else {
                            curChildPos = curChildCnt = 0;
                            if (ocnt > 0) {
                                for (int j = 0; j < ocnt; ++j) {
                                    mValues.remove(opos);
                                }
                                notifyItemRangeRemoved(opos, ocnt);
                            }
                        }
                    }
                });
                // Parent rows load the image when one is set, else the local resource id.
                Glide.with(holder.mImageView.getContext())
                        .load(holder.mBoundCategory.getImage() == null ? holder.mBoundCategory.getResId() : holder.mBoundCategory.getImage())
                        .centerCrop()
                        .into(holder.mImageView);
            }
        } catch (Exception e) {
            log.warn(e.toString(), e);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Layout ids double as view types, so the two layouts never share a recycled holder.
        Category c = mValues.get(position);
        // 父分类id大于0为小分类，否则为大分类
        return c.getParentId() > 0 ? R.layout.main_tab2_list_item1 : R.layout.main_tab2_list_item;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageView;
        public final TextView mTextView;
        public Category mBoundCategory;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (ImageView) view.findViewById(R.id.avatar);
            mTextView = (TextView) view.findViewById(android.R.id.text1);

            // A row layout may lack the image or the text view, so each lookup is null-checked;
            // the image fills the width at the shared height.
            if (mImageView != null) {
                ViewGroup.LayoutParams layoutParams = mImageView.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = mItemHeight;
                mImageView.setLayoutParams(layoutParams);
            }

            if (mTextView != null) {
                Utils.applyFont(mTextView.getContext(), mTextView);
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mBoundCategory.getTitle();
        }
    }
}
