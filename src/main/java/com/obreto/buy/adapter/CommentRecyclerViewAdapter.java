/*
 * Binds a list of comments into rows showing an avatar, a name, the text and a formatted time. Row
 * taps go to an optional OnClick callback along with the holder and its comment. The adapter only
 * reads the list it was given, so changes to that list show only after the adapter is notified.
 */
package com.obreto.buy.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obreto.buy.R;
import com.obreto.buy.model.Comment;
import com.obreto.buy.util.Utils;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Comment} and makes a call to the
 * specified {@link OnClick}.
 */
public class CommentRecyclerViewAdapter extends RecyclerView.Adapter<CommentRecyclerViewAdapter.ViewHolder> {
    private static final Logger log = LoggerFactory.getLogger(CommentRecyclerViewAdapter.class);
    private final List<Comment> mValues;
    /**
     * May be null, in which case row taps do nothing.
     */
    private OnClick mOnClick;

    public interface OnClick {
        void onClick(ViewHolder holder, Comment comment);
    }

    /**
     * Keeps a reference to the caller's list rather than a copy.
     */
    public CommentRecyclerViewAdapter(Context context, List<Comment> comments, OnClick clk) {
        mValues = comments;
        mOnClick = clk;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.detail_comments_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            final Comment comment = mValues.get(position);
            holder.mNicknameView.setText(comment.getName());
            holder.mContentView.setText(comment.getText());
            // The formatter belongs to the holder, so each row view has its own instance.
            holder.mCreatedAtView.setText(holder.fmt.format(comment.getTime()));
            // When the icon is null, Glide shows the default profile drawable as the fallback.
            Glide.with(holder.mView.getContext()).load(comment.getIcon()).centerCrop().fallback(R.drawable.ig_profile_photo_default).into(holder.mImageView);

            // The listener captures this bind's comment and is replaced on every rebind, so a tap
            // always reports the comment the row currently shows.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClick != null) {
                        mOnClick.onClick(holder, comment);
                    }
                }
            });
        } catch (Exception e) {
            log.warn(e.toString(), e);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageView;
        public final TextView mNicknameView;
        public final TextView mContentView;
        public final TextView mCreatedAtView;

        /**
         * Locale.CHINA fixes the formatting locale, whatever the device settings.
         */
        public final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mImageView = (ImageView) itemView.findViewById(R.id.avatar);
            mNicknameView = (TextView) itemView.findViewById(R.id.nickname);
            mContentView = (TextView) itemView.findViewById(R.id.content);
            mCreatedAtView = (TextView) itemView.findViewById(R.id.created_at);

            // Only the nickname and content get the app font; the time view keeps the layout's
            // font.
            Utils.applyFont(itemView.getContext(), mNicknameView);
            Utils.applyFont(itemView.getContext(), mContentView);
        }
    }
}
