/*
 * Base adapter that can put one optional header row above subclass-supplied content, shifting
 * every content position by one while the header is set. Subclasses supply the content count, view
 * types, creation and binding in content positions. The final methods here translate adapter
 * positions to those content positions.
 */
package com.obreto.buy.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class RecyclerViewHeaderAdapter<V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<V> {
    private final Context context;
    private V header;
    public static final int INT_TYPE_HEADER = 0;

    public RecyclerViewHeaderAdapter(Context context){
        this.context = context;
        this.header = null;
    }

    public Context getContext(){
        return context;
    }

    @Override
    public final int getItemCount() {
        // E.g. 5 content items plus a header give 6.
        int n = getContentCount();
        if(header != null) {
            n++;
        }
        return n;
    }

    public abstract V onCreateHeader(View topView);
    public abstract V onCreateContentView(ViewGroup parent, int viewType);
    public abstract void onBindContentView(V holder, int position);
    public abstract int getContentCount();
    public abstract int getContentViewType(int position);

    /**
     * Neither this nor removeHeaderView notifies the RecyclerView, so callers must do that after
     * changing the header.
     */
    public void addHeaderView(View topView){
        header = onCreateHeader(topView);
    }

    public void removeHeaderView()
    {
        header = null;
    }

    public V getHeader() {
        return header;
    }

    @Override
    public final int getItemViewType(int position) {
        // With a header, position 0 is the header, and position 3 asks for the content type at 2.
        return header != null && position == 0?INT_TYPE_HEADER:getContentViewType(position - (header != null ? 1 : 0));
    }

    @Override
    public final V onCreateViewHolder(ViewGroup parent, int viewType) {
        // Returns the same header holder each time. While a header is set, a content view type
        // equal to INT_TYPE_HEADER (0) would also get the header.
        return header != null && viewType == INT_TYPE_HEADER?header:onCreateContentView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header's position becomes -1 and is skipped, so the header is never bound here.
        position -= header != null ? 1 : 0;
        if(position >= 0 && position < getContentCount())
            onBindContentView((V)holder, position);
    }
}
