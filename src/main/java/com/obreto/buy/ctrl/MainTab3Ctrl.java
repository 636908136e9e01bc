/*
 * Shows pages of items from SpaceService in a vertical RecyclerView and asks for the next page as
 * the user scrolls toward the end. One presenter is kept for the process, so its adapter, item
 * list, page counter and scroll position outlive each view it is given. onLoad reuses the existing
 * adapter unless none exists or a reload is pending. A data-version listener only raises the
 * reload flag; the next onLoad or loadMore then rebuilds the list from page 0. Each page request
 * carries the list it was made for, and replies for a list that has since been replaced are
 * ignored.
 */
package com.obreto.buy.ctrl;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.obreto.buy.R;
import com.obreto.buy.adapter.ItemRecyclerViewAdapter;
import com.obreto.buy.config.Config;
import com.obreto.buy.config.OnDataVersionChange;
import com.obreto.buy.model.Item;
import com.obreto.buy.service.ItemService;
import com.obreto.buy.service.SpaceService;
import com.obreto.buy.util.InfiniteScrollListener;
import com.obreto.buy.view.Layout;
import com.obreto.buy.view.MainTab3;

import flow.path.Path;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import mortar.MortarScope;
import mortar.ViewPresenter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Layout(R.layout.main_tab3)
public class MainTab3Ctrl extends Path {

    private final static Logger log = LoggerFactory.getLogger(MainTab3Ctrl.class);

    /**
     * Created on the first call and then reused, so every view of this path gets the same
     * presenter and its fields.
     */
    private static Presenter presenter = null;
    public static Presenter getPresenter(){
        if(presenter == null){
            presenter = new Presenter();
        }
        return presenter;
    }

    public static class Presenter extends ViewPresenter<MainTab3> {

        /**
         * Made anew for each loaded view and set to null in dropView.
         */
        LinearLayoutManager layoutManager = null;
        /**
         * First visible row, saved in dropView and scrolled back to in onLoad; the version
         * listener sets it back to 0.
         */
        int lastPos = 0;
        ItemRecyclerViewAdapter adapter = null;
        /**
         * Set to true before each page request and back to false when that request's callback
         * ends, so only one request runs at a time.
         */
        final AtomicBoolean loading = new AtomicBoolean(false);
        OnDataVersionChange versionChange = null;
        /**
         * Raised by the version listener and cleared by whichever of onLoad or loadMore acts on it
         * first.
         */
        boolean reload = false;

        @Override
        protected void onEnterScope(MortarScope scope) {
            log.debug("onEnterScope: {}", scope);
        }

        /**
         * Index of the last page asked for; -1 means none. loadNextPage pre-increments it, so
         * after a reset the first request is page 0.
         */
        int curentPage = -1;
        /**
         * ls is the list this request fills; comparing it with the adapter's current list tells
         * whether the reply is still wanted.
         */
        private void loadNextPage(final List<Item> ls){
            SpaceService.getPage(++curentPage, new ItemService.ListCallback() {
                @Override
                public void onOk(final List<Item> items) {
                    // A reply for a list that a reload has since replaced is dropped.
                    if(ls != adapter.getItesm())
                        return;
                    // Example: page 0 with 20 items fills an empty list and refreshes everything;
                    // page 1 with 20 items then has oldSize 20 and inserts rows 20 to 39.
                    final int count = items.size();
                    if(count > 0) {
                        // The rows are added and announced on the UI thread.
                        Config.getContext().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(ls != adapter.getItesm())
                                    return;
                                final int oldSize = ls.size();
                                ls.addAll(items);
                                // Page 0 lands in an empty or just-cleared list, so the whole view
                                // is refreshed rather than a range.
                                if (curentPage == 0) {
                                    adapter.notifyDataSetChanged();
                                }else {
                                    adapter.notifyItemRangeInserted(oldSize, count);
                                }
                            }
                        });
                    }else {
                        // nothing more to load, stay on the last page
                        curentPage--;
                    }

                    // Cleared whether or not the page had rows, so a later scroll can ask again;
                    // an empty page makes that retry ask for the same page.
                    loading.set(false);
                }

                @Override
                public void onErr(String msg, Exception e) {
                    log.warn(msg, e);
                    // A stale error leaves the counter and flag alone, because they now belong to
                    // the newer list's request.
                    if(ls != adapter.getItesm())
                        return;
                    // Stepping back means the failed page is asked for again on the next loadMore.
                    curentPage--;
                    loading.set(false);
                }
            });
        }

        @Override
        protected void onLoad(Bundle savedInstanceState) {
            log.debug("onLoad: {}", savedInstanceState);

            final MainTab3 mainView = getView();
            final Context context = mainView.getContext();
            final RecyclerView recyclerView = (RecyclerView) mainView.findViewById(R.id.recyclerview);

            // Each view gets its own layout manager; the adapter and list are what carry over
            // between views.
            layoutManager = new LinearLayoutManager(context);

            // Start over: counter at -1 so the request asks for page 0, and loading set first so
            // the scroll listener cannot start a second request.
            if(adapter == null || reload) {
                reload = false;
                curentPage = -1;
                loading.set(true);
                adapter = new ItemRecyclerViewAdapter(context, new ArrayList<Item>(),
                        R.layout.main_tab3_list_item);
                loadNextPage(adapter.getItesm());
            }

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            // Restores the row saved by dropView, or row 0 after a data change.
            layoutManager.scrollToPosition(lastPos);

            recyclerView.addOnScrollListener(new InfiniteScrollListener(layoutManager, 5) {
                @Override
                public void loadMore(int total) {
                    // compareAndSet lets only one caller through while a request is open.
                    if(loading.compareAndSet(false, true)){
                        log.debug("loadMore: {},page: {}", total, curentPage);
                        final List<Item> ls = adapter.getItesm();
                        // Also taken when nothing is loaded yet, e.g. page 0 came back empty and
                        // the counter stepped back to -1. The list is cleared in place, so the
                        // request's reply still matches the adapter's list.
                        if(reload || curentPage < 0){
                            reload = false;
                            ls.clear();
                            curentPage = -1;
                            loadNextPage(ls);
                            adapter.notifyDataSetChanged();
                        }else {
                            loadNextPage(ls);
                        }
                    }
                }

                @Override
                public int getItemCount() {
                    return adapter.getItemCount();
                }
            });

            // Registered once per loaded view; dropView removes it and sets it to null, so the
            // next onLoad registers a new one.
            if(versionChange == null){
                versionChange = new OnDataVersionChange() {
                    @Override
                    public void onChange() {
                        reload = true;
                        lastPos = 0;
                    }
                };

                Config.addOnDataVersionChangeListener(versionChange, false);
            }

        }

        @Override
        protected void onSave(Bundle outState) {
            log.debug("onSave: {}", outState);
        }

        @Override
        public void dropView(MainTab3 view) {
            super.dropView(view);
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
            // Saved before the layout manager is released, so the next onLoad can scroll back
            // here.
            lastPos = layoutManager.findFirstVisibleItemPosition();
            layoutManager = null;
            // Any exception from swapping in the empty adapter is swallowed, so the listener is
            // still removed below.
            try{
                // detach the shared adapter from the dropped view
                recyclerView.setAdapter(new RecyclerView.Adapter() {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                        return null;
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

                    }

                    @Override
                    public int getItemCount() {
                        return 0;
                    }
                });
            }catch(Exception e){

            }

            Config.removeOnDataVersionChangeListener(versionChange);
            versionChange = null;
        }

        @Override
        protected void onExitScope() {
            log.debug("onExitScope");
        }
    }


}
