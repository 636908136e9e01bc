/*
 * Triggers paging for a RecyclerView. onScrolled records the last visible adapter position from
 * the layout manager. onScrollStateChanged fires once scrolling comes to rest, and calls loadMore
 * with the current item count when that position plus the buffer reaches the count. The two
 * callbacks share lastVisibleItem, so the load check uses the position from the most recent scroll
 * event.
 */
package com.obreto.buy.util;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * 无限滚动监听器，监听滚动，控制页面的自动加载数据
 *
 */
public abstract class InfiniteScrollListener extends RecyclerView.OnScrollListener {

    /**
     * 当前到数据集底部多少个数据时开始加载下页数据，默认为10.
     */
    private int bufferItemCount = 10;
    /**
     * RecyclerView的布局管理器
     */
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * 最后可见的条目位置
     */
    private int lastVisibleItem;

    public InfiniteScrollListener(RecyclerView.LayoutManager layoutManager, int bufferItemCount) {
        this.mLayoutManager = layoutManager;
        this.bufferItemCount = bufferItemCount;
    }

    /**
     * 返回数据集的数量
     *
     * @return 数据集的数量
     */
    public abstract int getItemCount();

    /**
     * 加载更多的数据
     *
     * @param total 当前数据集的数量
     */
    public abstract void loadMore(int total);

    /**
     * 滚动状态改变
     * @param recyclerView
     * @param newState
     */
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        int cnt = getItemCount();

        // Example with buffer 10: last visible 45 and 55 items gives 55 >= 55, so loadMore(55)
        // runs; with 56 items it does not. The check repeats on every idle state, so the same
        // total can be passed again.
        if(newState == RecyclerView.SCROLL_STATE_IDLE && (lastVisibleItem + bufferItemCount) >= cnt) {
            loadMore(cnt);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        if (mLayoutManager instanceof LinearLayoutManager) {

            lastVisibleItem = ((LinearLayoutManager)mLayoutManager).findLastVisibleItemPosition();

        } else if (mLayoutManager instanceof StaggeredGridLayoutManager) {

            // For staggered grids the largest position across the spans is used.
            int[] positions = ((StaggeredGridLayoutManager)mLayoutManager).findLastVisibleItemPositions(null);
            if(positions != null && positions.length > 0) {
                lastVisibleItem = positions[0];
                for (int position : positions)
                    lastVisibleItem = Math.max(lastVisibleItem, position);
            }

        } else {
            // Other layout managers leave the position at 0, so loading starts only while the
            // count is at most the buffer.
            lastVisibleItem = 0;
        }
    }
}
