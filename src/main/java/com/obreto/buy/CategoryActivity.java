/*
 * Shows the category that CategoryRecyclerViewAdapter holds as current, loading its products from
 * ProductService one page at a time into a two-column staggered grid. The loading flag guards
 * loadNextPage. The caller sets it before asking, and the page callback clears it on both success
 * and failure, so the scroll listener cannot start a second request while one is out. curentPage
 * advances only when a page returns items, so page numbers stay contiguous.
 */
package com.obreto.buy;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.obreto.buy.adapter.CategoryRecyclerViewAdapter;
import com.obreto.buy.adapter.ProductRecyclerViewAdapter;
import com.obreto.buy.model.Category;
import com.obreto.buy.model.Item;
import com.obreto.buy.service.ItemService;
import com.obreto.buy.service.ProductService;
import com.obreto.buy.util.InfiniteScrollListener;
import com.obreto.buy.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The products of the category tapped in the category tab, two to a row, a page at a time.
 */
public class CategoryActivity extends AppCompatActivity {
    private static final Logger log = LoggerFactory.getLogger(CategoryActivity.class);

    private Category category;
    private ProductRecyclerViewAdapter adapter;
    /**
     * Set while a page request is in flight. compareAndSet in loadMore lets only the caller that
     * flips it from false to true make the request.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    /** Index of the last page shown; -1 before the first. */
    private int curentPage = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        // The category comes from a static on the adapter, not from the intent.
        category = CategoryRecyclerViewAdapter.getCurentCategory();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Utils.applyFont(this, toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(category.getTitle());

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        adapter = new ProductRecyclerViewAdapter(this, new ArrayList<Item>(), R.layout.category_list_item);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // getItemCount tells the listener how many rows the adapter now holds. loadMore asks for a
        // page only if no request is in flight.
        recyclerView.addOnScrollListener(new InfiniteScrollListener(layoutManager, 5) {
            @Override
            public int getItemCount() {
                return adapter.getItemCount();
            }

            @Override
            public void loadMore(int total) {
                if (loading.compareAndSet(false, true)) {
                    loadNextPage();
                }
            }
        });
        // Claims the flag before the first request, so an early scroll callback can't request the
        // same page again.
        loading.set(true);
        loadNextPage();
    }

    /** A page that fails or comes back empty adds nothing; the next scroll asks for it again. */
    private void loadNextPage() {
        // Asks for the page after the last one shown: 0 on the first call, since curentPage starts
        // at -1.
        ProductService.getPage(category.getId(), 0, 0, "", curentPage + 1, new ItemService.ListCallback() {
            @Override
            public void onOk(final List<Item> items) {
                // The list and adapter are changed only on the UI thread, since the callback is
                // not assumed to arrive there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (items.size() > 0) {
                            curentPage++;
                            // Rows are appended in place and announced as a range starting at the
                            // old size. For example, 20 rows plus a page of 10 inserts positions
                            // 20 to 29, leaving existing rows alone.
                            List<Item> ls = adapter.getItems();
                            int oldSize = ls.size();
                            ls.addAll(items);
                            adapter.notifyItemRangeInserted(oldSize, items.size());
                        }
                        // Cleared only after the insert, so the next loadMore sees the new item
                        // count.
                        loading.set(false);
                    }
                });
            }

            @Override
            public void onErr(String msg, Exception e) {
                // On failure the flag is cleared without touching the adapter, so a later scroll
                // can retry.
                log.warn(msg, e);
                loading.set(false);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
