/*
 * Shows a list of hot search keys. Strings ending in ':' become group headers and all others
 * become keys, each stored as a String array whose length marks its kind: two elements for a
 * group, one for a key. getItemViewType and getSpanSize both read that length, and a tap passes
 * the entry's text to the OnItemClick callback.
 */
package com.obreto.buy.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obreto.buy.R;
import com.obreto.buy.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class HotKeyAdapter extends RecyclerView.Adapter<HotKeyAdapter.ViewHolder> {
    private List<String[]> mValues = new ArrayList<>();
    private final OnItemClick itemClick;
    /**
     * A null list yields an empty adapter; entries keep their input order.
     */
    public HotKeyAdapter(List<String> values, OnItemClick itemClick) {
        this.itemClick = itemClick;
        if(values != null) {
            for (String s : values) {
                if(s.endsWith(":"))
                    addGroup(s);
                else
                    addKey(s);
            }
        }
    }
    // group headers span the full row
    public int getSpanSize(int position){
        // Groups return 4 spans and keys return 1, so for example "Colors:" fills a row on its
        // own, while "red" and "blue" share one.
        String[] entry = mValues.get(position);
        return entry.length > 1 ? 4 : 1;
    }
    private void addGroup(String s){
        // The empty second element only marks the entry as a group; it is never displayed.
        mValues.add(new String[]{s, ""});
    }
    private void addKey(String key){
        mValues.add(new String[]{key});
    }
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView = null;
        public ViewHolder(View view) {
            super(view);
            mTextView = (TextView) itemView.findViewById(android.R.id.text1);
            Utils.applyFont(itemView.getContext(), mTextView);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is one of the two layout ids from getItemViewType.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final String[] entry = mValues.get(position);
        holder.mTextView.setText(entry[0]);
        // Group rows get a listener too, which passes their text including the trailing ':'.
        if(itemClick != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClick.onClick(entry[0]);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public final int getItemViewType(int position) {
        String[] entry = mValues.get(position);
        return entry.length > 1 ? R.layout.search_hot_key_group_item : R.layout.search_hot_key_item;
    }
    public static interface  OnItemClick{
        void onClick(String key);
    }
}
