/*
 * Feeds a RecyclerView with an optional header from a mixed list of plain objects kept in mValues:
 * Maps, Comment, Item and Detail.Content values. getContentViewType picks a layout resource for
 * each value from its class or its Map keys. That layout id also serves as the view type, so
 * onCreateContentView inflates it directly, the ViewHolder constructor switches on it to find
 * child views, and onBindContentView switches on it again to fill them. The add and remove methods
 * convert between list indices and adapter positions, shifting by one when a header is set. Click
 * handlers registered per view type are attached while binding.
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
import com.obreto.buy.model.Comment;
import com.obreto.buy.model.Detail;
import com.obreto.buy.model.Item;
import com.obreto.buy.service.UserService;
import com.obreto.buy.util.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetailInfoAdapter extends RecyclerViewHeaderAdapter<DetailInfoAdapter.ViewHolder>{
    private final static Logger log = LoggerFactory.getLogger(DetailInfoAdapter.class);
    private List<Object> mValues = new ArrayList<>();
    /**
     * Static so the static ViewHolder can read them; every new adapter overwrites both values for
     * all instances.
     */
    private static int mItemHeight = 0;
    private static int mScreenWidth = 0;
    /**
     * Keyed by view type, which is a layout id; registering a second handler for the same type
     * replaces the first.
     */
    private Map<Integer, OnClick> itemClickListeners = new HashMap<>();

    public void registerOnItemClickListener(int viewType, OnClick clk){
        this.itemClickListeners.put(viewType, clk);
    }

    public DetailInfoAdapter(Context context) {
        super(context);
        // The category image height is half of what Utils.getHeightByWidth returns for this
        // context.
        mItemHeight = Utils.getHeightByWidth(context, 4, 0, 760, 510) / 2;
        mScreenWidth = Utils.getScreenWidth(context);
    }

    /**
     * Adapter positions sit one past list indices when a header is set; with a header and 3
     * values, the new value lands at index 3 and is notified at position 4.
     */
    public void addValue(Object value){
        int start = mValues.size();
        if(getHeader() != null){
            start ++;
        }
        mValues.add(value);
        notifyItemInserted(start);
    }
    /**
     * Uses the same header offset as addValue; an empty list notifies a range of zero rows.
     */
    public void addValues(List<?> values){
        int start = mValues.size();
        if(getHeader() != null){
            start ++;
        }
        mValues.addAll(values);
        notifyItemRangeInserted(start, values.size());
    }
    /**
     * Takes an adapter position, not a list index: with a header, position 1 removes index 0, and
     * position 0 (the header) maps to -1 and is ignored without any notification.
     */
    public void removeValue(int position){
        int index = position;
        if(getHeader() != null)
            index --;
        if(index >= 0 && index < mValues.size()){
            mValues.remove(index);
            notifyItemRemoved(position);
        }
    }
    /**
     * start is an adapter position and is notified unchanged, while the list index is shifted for
     * the header.
     */
    public void removeValues(int start, int count){
        if(count > 0) {
            int startIndex = start;
            if(getHeader() != null)
                startIndex --;
            // Removes from the end backwards so the indices still to be removed don't shift; the
            // upper end is clamped to the last value, and only the rows removed are notified.
            int last = Math.min(startIndex + count - 1, mValues.size() - 1);
            for(int i = last; i >= startIndex; i--)
                mValues.remove(i);
            // Example with a header and 5 values, start 4, count 5: startIndex is 3, last is
            // min(7, 4) = 4, indices 4 and 3 are removed, and 2 rows are notified from position 4.
            notifyItemRangeRemoved(start, last - startIndex + 1);
        }
    }
    @Override
    public int getContentCount() {
        return mValues.size();
    }

    @Override
    public void onBindContentView(final ViewHolder holder, int position) {
        try {
            final Object value = mValues.get(position);
            switch (holder.mViewType){
                case R.layout.detail_price_item: {
                    // Price rows expect String values under price, title, subtitle and loveCnt,
                    // and a Boolean under isCollected; a null or false isCollected shows love_.
                    holder.mTextPrice.setText((String)((Map) value).get("price"));
                    holder.mTextView.setText((String)((Map) value).get("title"));
                    holder.mTextView2.setText((String)((Map) value).get("subtitle"));
                    holder.mTextView3.setText((String)((Map) value).get("loveCnt"));
                    Boolean b = (Boolean) ((Map) value).get("isCollected");
                    if(b != null && b) {
                        holder.mImageView2.setImageResource(R.drawable.love_2);
                    }else
                        holder.mImageView2.setImageResource(R.drawable.love_);
                    break;
                }
                case R.layout.detail_comment_title:{
                    // The state value is unboxed to int, so a missing key throws and is caught
                    // below; 1 shows the down arrow and any other value shows the right arrow.
                    if(1 == (int)((Map) value).get("state")){
                        holder.mImageView.setImageResource(R.drawable.ic_arrow_down2);
                    }else {
                        holder.mImageView.setImageResource(R.drawable.ic_arrow_right);
                    }
                    holder.mTextView.setText((String)((Map) value).get("commentTitle"));
                    break;
                }
                case R.layout.detail_comments_list_item:{
                    Comment comment = (Comment) value;
                    holder.mTextView.setText(comment.getName());
                    holder.mTextView2.setText(comment.getText());
                    holder.mTextView3.setText(holder.fmt.format(comment.getTime()));
                    // The fallback drawable is shown when the comment's icon is null.
                    Glide.with(holder.itemView.getContext()).load(comment.getIcon()).centerCrop().fallback(R.drawable.ig_profile_photo_default).into(holder.mImageView);
                    break;
                }
                case R.layout.category_list_item: {
                    Item item = (Item) value;
                    Glide.with(holder.mImageView.getContext()).load(item.getImage()).centerCrop().into(holder.mImageView);
                    holder.mTextView.setText(item.getTitle());
                    holder.mTextView2.setText(item.getSubTitle());
                    holder.mTextPrice.setText(item.getPrice());
                    holder.mTextView3.setText(String.valueOf(item.getCollection()));
                    // Collected state comes from UserService by detail key, not from the Item, and
                    // uses the love2/love drawables rather than the price row's love_2/love_.
                    if(UserService.isProductCollected(item.getDetailKey())){
                        holder.mImageView2.setImageResource(R.drawable.love2);
                    }else
                        holder.mImageView2.setImageResource(R.drawable.love);
                    break;
                }
                case R.layout.detail_content_image: {
                    // The image is loaded into a SimpleTarget, and the drawable's getCurrent() is
                    // set by hand instead of loading straight into the view. The holder's earlier
                    // load is cancelled first, so it can't land on the recycled row.
                    if (holder.imageTarget != null)
                        Glide.clear(holder.imageTarget);
                    holder.imageTarget = Glide.with(holder.itemView.getContext()).load(((Detail.Content) value).getContent()).into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            holder.mImageView.setImageDrawable(resource.getCurrent());
                        }
                    });
                    break;
                }
                // All three text kinds bind the same single TextView; being the last case, it
                // needs no break.
                case R.layout.detail_content_text:
                case R.layout.detail_content_title1:
                case R.layout.detail_content_title2:
                    holder.mTextView.setText(((Detail.Content) value).getContent());
            }
            // The handler is looked up by view type and reattached on every bind, so its callback
            // receives the value currently in the row. A positive target id selects a child view;
            // a target id that isn't found falls back to the whole row.
            final OnClick clk = itemClickListeners.get(holder.mViewType);
            if(clk != null){
                int rid = clk.getTarget();
                View v = holder.itemView;
                if(rid > 0) {
                    v = v.findViewById(rid);
                    if(v == null)
                        v = holder.itemView;
                }
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clk.onClick(holder, value);
                    }
                });
            }
        }catch (Exception e){
            log.warn(e.toString(), e);
        }
    }

    @Override
    public int getContentViewType(int position) {
        Object value = mValues.get(position);
        int layoutRes = 0;
        if(value instanceof Detail.Content){
            Detail.Content dc = (Detail.Content) value;
            switch (dc.getType()){
                case IMAGE:
                    layoutRes = R.layout.detail_content_image;
                    break;
                default:
                    layoutRes = R.layout.detail_content_text;
                    break;
                case TITLE1:
                    layoutRes = R.layout.detail_content_title1;
                    break;
                case TITLE2:
                    layoutRes = R.layout.detail_content_title2;
                    break;
            }
        }else if(value instanceof Item){
            layoutRes = R.layout.category_list_item;
        }else if(value instanceof Comment){
            layoutRes = R.layout.detail_comments_list_item;
        }else if(value instanceof Map){
            Map map = (Map) value;
            if(map.get("price") != null)
                return R.layout.detail_price_item;
            else if(map.get("commentTitle") != null)
                return R.layout.detail_comment_title;
        }
        return layoutRes;
    }

    @Override
    public ViewHolder onCreateContentView(ViewGroup parent, int viewType) {
        // viewType is the layout id chosen by getContentViewType, so it can be inflated as is.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new ViewHolder(viewType, view);
    }

    @Override
    public ViewHolder onCreateHeader(View header) {
        // View type 0 matches no case in the ViewHolder constructor, so no child views are looked
        // up for the header.
        return new ViewHolder(0, header);
    }

    /**
     * Category items take one span; every other row, and the header, take two. With a header,
     * position 3 reads value index 2.
     */
    public int getSpanSize(int position){
        boolean hasHeader = getHeader() != null;
        int p = position - (hasHeader ? 1 : 0);
        if(p >= 0) {
            return getContentViewType(p) != R.layout.category_list_item ? 2 : 1;
        }else{
            return 2;
        }
    }
    /**
     * Which fields get set depends on the view type; the rest stay null, so binding code may touch
     * only the views its own type assigned.
     */
    public static class ViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
        public ImageView mImageView = null;
        public TextView mTextView = null;
        public TextView mTextView2 = null;
        public TextView mTextView3 = null;
        public ImageView mImageView2 = null;
        public TextView mTextPrice = null;
        public final int mViewType;
        /** The content image's load in progress, cancelled when the holder is bound again. */
        SimpleTarget<GlideDrawable> imageTarget = null;
        public final SimpleDateFormat fmt =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        public ViewHolder(int viewType, View view) {
            super(view);
            mViewType = viewType;
            switch (viewType){
                case R.layout.detail_content_text:
                case R.layout.detail_content_title1:
                case R.layout.detail_content_title2:
                    // For the three text layouts the inflated root view is itself the TextView.
                    mTextView = (TextView) view;
                    Utils.applyFont(view.getContext() ,view);
                    break;
                case R.layout.category_list_item:
                    mImageView = (ImageView) view.findViewById(R.id.avatar);
                    ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
                    lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    // Reads the static height set by the most recently constructed adapter.
                    lp.height = mItemHeight;
                    mImageView.setLayoutParams(lp);
                    mTextView = (TextView) view.findViewById(android.R.id.text1);
                    mTextView2 = (TextView) view.findViewById(android.R.id.text2);
                    mTextView3 = (TextView) view.findViewById(R.id.loveCnt);
                    mImageView2 = (ImageView) view.findViewById(R.id.loveIcon);
                    mTextPrice = (TextView) view.findViewById(R.id.price);
                    Utils.applyFont(view.getContext(),mTextView);
                    Utils.applyFont(view.getContext(),mTextView2);
                    break;
                case R.layout.detail_content_image:
                    // The image layout's root is the ImageView; it is forced to screen width and
                    // its height wraps the loaded drawable.
                    mImageView = (ImageView) view;
                    mImageView.setMaxWidth(mScreenWidth);
                    lp = mImageView.getLayoutParams();
                    lp.width = mScreenWidth;
                    lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    mImageView.setLayoutParams(lp);
                    break;
                case R.layout.detail_comments_list_item:
                    mImageView = (ImageView) itemView.findViewById(R.id.avatar);
                    mTextView = (TextView) itemView.findViewById(R.id.nickname);
                    mTextView2 = (TextView) itemView.findViewById(R.id.content);
                    mTextView3 = (TextView) itemView.findViewById(R.id.created_at);
                    Utils.applyFont(view.getContext(), mTextView);
                    Utils.applyFont(view.getContext(), mTextView2);
                    break;
                case R.layout.detail_comment_title:
                    mTextView = (TextView) view.findViewById(android.R.id.text1);
                    // The comment title's arrow image is looked up under the avatar id.
                    mImageView = (ImageView) itemView.findViewById(R.id.avatar);
                    Utils.applyFont(view.getContext(),view);
                    break;
                case R.layout.detail_price_item:
                    mTextView = (TextView) view.findViewById(R.id.title);
                    mTextView2 = (TextView) view.findViewById(R.id.subtitle);
                    mTextView3 = (TextView) view.findViewById(R.id.loveCnt);
                    mImageView2 = (ImageView) view.findViewById(R.id.loveIcon);
                    mTextPrice = (TextView) view.findViewById(R.id.price);
                    Utils.applyFont(view.getContext(),mTextView);
                    Utils.applyFont(view.getContext(),mTextView2);
                    break;
            }
        }
    }
    /**
     * getTarget returns the id of the child view that should receive the click, or 0 or less to
     * use the whole row.
     */
    public interface OnClick{
        void onClick(ViewHolder holder, Object data);
        int getTarget();
    }


}
