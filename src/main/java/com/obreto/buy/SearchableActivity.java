/*
 * Runs a search screen that shows hot search keys in a four-column grid. After a query is
 * submitted it shows pages of matching items in a two-column staggered grid, or a single not-found
 * row. The query state lives in preSearch, curPage, noMorePage and loading. doMySearch resets it,
 * loadMore requests the next page, and the reply passes through updt to setupView or
 * setupEmptyView on the UI thread. Scrolling near the end of the results calls loadMore again, and
 * clearing the query text switches back to the hot keys.
 */
package com.obreto.buy;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.obreto.buy.adapter.HotKeyAdapter;
import com.obreto.buy.adapter.ProductRecyclerViewAdapter;
import com.obreto.buy.model.Item;
import com.obreto.buy.service.ItemService;
import com.obreto.buy.service.SearchService;
import com.obreto.buy.util.Utils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchableActivity extends AppCompatActivity {
    private static final Logger log = LoggerFactory.getLogger(SearchableActivity.class);

    /**
     * The last submitted query, trimmed. It is empty while hot keys are shown, and is cleared
     * again so the same text can be searched anew.
     */
    private String preSearch = "";
    /**
     * Index of the last page shown for the current query. -1 means none yet, so the next request
     * asks for page 0.
     */
    private int curPage = -1;
    /**
     * Set once a page comes back empty, and stops loadMore until a new query.
     */
    private boolean noMorePage = false;

    private RecyclerView recyclerview = null;

    /**
     * One layout manager per mode, filled by initManager: 0 for hot keys, 1 for results, 2 for the
     * empty row.
     */
    private RecyclerView.LayoutManager[] mngs = {null, null, null};
    private HotKeyAdapter mHotKeyAdapter = null;
    private RecyclerView.Adapter mCurentAdapter = null;

    private RecyclerView.Adapter mEmptyAdapter;

    private SearchView searchView;
    /**
     * Position of the last visible result. onScrolled keeps it and onScrollStateChanged reads it;
     * it is 0 when results are not shown.
     */
    private int lastVisibleItem = 0;
    /** The callback of the page request on its way, or null. */
    private ItemService.ListCallback loading = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setIconified(false);
        searchView.setQueryHint(Html.fromHtml("<font color = #D3D3D4>搜索单品</font>"));
        searchView.clearFocus();
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                doMySearch();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the text brings back hot keys and forgets the query, so submitting it
                // again searches anew. A non-empty change waits for submit.
                if (newText.length() == 0) {
                    preSearch = "";
                    setupHotKey();
                }
                return true;
            }
        });

        findViewById(R.id.my_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.my_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doMySearch();
            }
        });

        recyclerview = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            //newState
            // SCROLL_STATE_IDLE,静止
            // SCROLL_STATE_DRAGGING,用户在拖动
            // SCROLL_STATE_SETTLING,拖拽后滑向静止的位置,等待中
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int cnt = mCurentAdapter.getItemCount();
                // Loads the next page when scrolling stops within five items of the end. With 20
                // items and lastVisibleItem 15, 15 + 5 >= 20 triggers it. loadMore itself drops
                // the call when there is nothing to page.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisibleItem + 5 >= cnt) {
                    loadMore();
                }
            }

            //dx 和 dy 表示横向和纵向滚动的距离.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (mCurentAdapter == mHotKeyAdapter || mCurentAdapter == mEmptyAdapter) {
                    lastVisibleItem = 0;
                } else {
                    //计算屏幕绘制的最后一个item来判断是否开始加载下一页
                    int[] lastPositions = ((StaggeredGridLayoutManager) mngs[1]).findLastVisibleItemPositions(null);
                    // The staggered manager returns one position per column, and the last column's
                    // entry is used.
                    if (lastPositions != null && lastPositions.length > 0) {
                        lastVisibleItem = lastPositions[lastPositions.length - 1];
                    } else {
                        lastVisibleItem = 0;
                    }
                }
            }
        });

        initManager();
        setupHotKey();
    }

    private void initManager() {
        GridLayoutManager hotKeyManager = new GridLayoutManager(this, 4);
        hotKeyManager.setOrientation(GridLayoutManager.VERTICAL);
        hotKeyManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Each hot key's column width comes from the adapter.
                return mHotKeyAdapter.getSpanSize(position);
            }
        });
        mngs[0] = hotKeyManager;

        // Results use two staggered columns, and the empty row uses a plain list.
        mngs[1] = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mngs[2] = new LinearLayoutManager(this);

        // Always shows a single row with fixed not-found text. Nothing is bound per position.
        mEmptyAdapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.my_empty_list_item, parent, false);
                ((TextView) view.findViewById(R.id.textView)).setText("没有找到相关内容");
                return new RecyclerView.ViewHolder(view) {
                    @Override
                    public String toString() {
                        return super.toString();
                    }
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        };
    }

    private void setupHotKey() {
        // On the first call the keys are fetched. The callback builds the adapter and calls this
        // method again on the UI thread, which then takes the else branch.
        if (mHotKeyAdapter == null) {
            SearchService.hotSearchKey(new SearchService.HotSearchKeyCallback() {
                @Override
                public void onResult(List<String> keys) {
                    mHotKeyAdapter = new HotKeyAdapter(keys, new HotKeyAdapter.OnItemClick() {
                        @Override
                        public void onClick(String s) {
                            // Setting the query with submit true fires onQueryTextSubmit, which
                            // runs doMySearch.
                            searchView.setQuery(s, true);
                        }
                    });
                    SearchableActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setupHotKey();
                        }
                    });
                }
            });
        } else {
            // Switching only when another adapter is shown keeps the hot-key grid from being reset
            // each time. curPage goes back to -1.
            if (mCurentAdapter != mHotKeyAdapter) {
                curPage = -1;
                mCurentAdapter = mHotKeyAdapter;
                recyclerview.setPadding(Utils.dip2px(this, 18), 0, Utils.dip2px(this, 18), 0);
                recyclerview.setBackgroundResource(R.color.white);
                recyclerview.setAdapter(mHotKeyAdapter);
                recyclerview.setLayoutManager(mngs[0]);
            }
        }
    }

    private void setupView(List<Item> ls) {
        // A query's first page always gets a fresh adapter. Its later pages are appended.
        if (curPage <= 0) {
            mCurentAdapter = new ProductRecyclerViewAdapter(this, ls, R.layout.category_list_item);
        } else {
            // onOk raises curPage before this runs. A first page therefore gives 0 and a new
            // adapter, and the second gives 1 and is appended. With 20 items shown and 20 more
            // arriving, rows 20 to 39 are announced.
            int n = mCurentAdapter.getItemCount();
            ((ProductRecyclerViewAdapter) mCurentAdapter).getItems().addAll(ls);
            mCurentAdapter.notifyItemRangeInserted(n, ls.size());
        }

        recyclerview.setPadding(Utils.dip2px(this, 2), 0, Utils.dip2px(this, 2), 0);
        recyclerview.setBackgroundResource(R.color.grey_200);
        recyclerview.setLayoutManager(mngs[1]);
        recyclerview.setAdapter(mCurentAdapter);
    }

    private void setupEmptyView() {
        curPage = -1;
        // curPage is reset even when the empty row is already shown.
        if (mCurentAdapter != mEmptyAdapter) {
            mCurentAdapter = mEmptyAdapter;
            recyclerview.setLayoutManager(mngs[2]);
            recyclerview.setAdapter(mEmptyAdapter);
        }
    }

    private void updt(final List<Item> ls) {
        // The view work is posted to the UI thread, so callbacks can call this from any thread.
        SearchableActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the keyboard and drops focus once a reply is handled.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                searchView.clearFocus();

                // An empty first page shows the empty row. An empty later page leaves the shown
                // results as they are.
                if (ls == null || ls.size() == 0) {
                    if (curPage < 0) {
                        //没有找到
                        setupEmptyView();
                    }
                } else {
                    setupView(ls);
                }
            }
        });
    }

    private void loadMore() {
        // There is nothing to page with an empty query, after an empty page or while a page is on
        // its way.
        if (preSearch.length() == 0 || noMorePage || loading != null) {
            return;
        }

        // Stored before the request is sent, so the reply can check that it is still the current
        // one.
        loading = new ItemService.ListCallback() {
            @Override
            public void onOk(List<Item> items) {
                // Only the reply to the request on its way counts; one to an earlier query is
                // dropped.
                if (loading != this) {
                    return;
                }
                loading = null;
                // A page with items advances curPage before updt, which setupView relies on. An
                // empty page keeps curPage and ends paging.
                if (items.size() > 0) {
                    curPage++;
                } else {
                    noMorePage = true;
                }
                updt(items);
            }

            @Override
            public void onErr(String msg, Exception e) {
                log.warn("msg:" + msg, e);
                // Kept so that the check on the UI thread compares against this callback, not the
                // runnable.
                final ItemService.ListCallback failed = this;
                SearchableActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loading == failed) {
                            loading = null;
                            // A failed first page is told, and submitting the query again retries it.
                            if (curPage < 0) {
                                preSearch = "";
                                Toast.makeText(SearchableActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        };
        // Requests the page after the last one shown, starting at 0.
        SearchService.search(curPage + 1, 0, preSearch, loading);
    }

    private void doMySearch() {
        String s = searchView.getQuery().toString().trim();
        // Submitting unchanged text does nothing while preSearch still holds it.
        if (!s.equals(preSearch)) {
            preSearch = s;
            curPage = -1;
            noMorePage = false;
            // Dropping loading makes any reply to the previous query fail the identity check in
            // its callback.
            loading = null;
            if (s.length() == 0) {
                setupHotKey();
            } else {
                loadMore();
            }
        }
    }
}
