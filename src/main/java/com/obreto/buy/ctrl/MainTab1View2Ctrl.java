/*
 * Lists items from a second remote source in a recycler view, loading one page at a time as the
 * user scrolls. A single presenter shared by every view of this screen owns the adapter, its
 * backing list and the page counter, so they survive the view being dropped and loaded again. A
 * data-version change only sets a flag; the list is rebuilt on the next load or the next scroll
 * fetch. Empty or failed replies step the counter back so the same page is retried.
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
import com.obreto.buy.service.MainService;
import com.obreto.buy.util.InfiniteScrollListener;
import com.obreto.buy.view.Layout;
import com.obreto.buy.view.MainTab1View2;

import flow.path.Path;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import mortar.MortarScope;
import mortar.ViewPresenter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Layout(R.layout.main_tab1_view2)
public class MainTab1View2Ctrl extends Path {
	private static final Logger log = LoggerFactory.getLogger(MainTab1View2Ctrl.class);
	private static Presenter presenter = null;
	public static Presenter getPresenter() {
		if(presenter == null) {
			presenter = new Presenter();
		}
		return presenter;
	}
	
	public static class Presenter extends ViewPresenter<MainTab1View2>{
		LinearLayoutManager layoutManager = null;
		/**
		 * Row restored by onLoad; dropView stores the first visible row here, and scrollToPosition
		 * or a data-version change overwrite it.
		 */
		int lastPos = 0;
		ItemRecyclerViewAdapter adapter = null;
		AtomicBoolean loading = new AtomicBoolean(false);
		OnDataVersionChange versionChange = null;
		boolean reload = false;
		/**
		 * Index of the page last requested, with -1 meaning nothing has been fetched since the
		 * adapter was built or the list was cleared.
		 */
		int curentPage = -1;
		
		@Override
		protected void onEnterScope(MortarScope scope) {
			log.debug("onEnterScope: {}",scope);
		}
		
		private void loadNextPage(final List<Item> ls){
			// Pre-increment: with the counter at -1 this asks for page 0, at 4 it asks for page 5.
			MainService.HuoDong.getPage(++curentPage, new ItemService.ListCallback() {
				
				@Override
				public void onOk(final List<Item> items) {
					// A reply for a list that a reload has since replaced is dropped.
					if(ls != adapter.getItesm())
						return;
					final int count = items.size();
					if(count > 0){
						Config.getContext().runOnUiThread(new Runnable(){

							@Override
							public void run() {
								// The rows are added on the UI thread, just before the adapter
								// hears of them.
								if(ls != adapter.getItesm())
									return;
								final int oldSize = ls.size();
								ls.addAll(items);
								// The first page goes into an empty list, so a full redraw is
								// used; a later page of 10 rows added to 30 is reported as 10 rows
								// inserted at position 30.
								if(curentPage == 0){
									adapter.notifyDataSetChanged();
								}else{
									adapter.notifyItemRangeInserted(oldSize, count);
								}
								
							}
							
						});
					}else{
						// Nothing came back, so the counter returns to the page before and the
						// next scroll repeats this request.
						curentPage--;
					}
					loading.set(false);
				}
				
				@Override
				public void onErr(String msg, Exception e) {
					log.warn(msg, e);
					if(ls != adapter.getItesm())
						return;
					curentPage--;
					loading.set(false);
				}
			});
		}

		@Override
		protected void onLoad(Bundle savedInstanceState) {
			log.debug("onLoad: {}",savedInstanceState);
			final MainTab1View2 view = getView();
			final Context context = view.getContext();
			layoutManager = new LinearLayoutManager(context);
			
			if(adapter == null || reload) {
				reload = false;
				curentPage = -1;
				// Held true until page 0 answers, so no scroll can start another request in the
				// meantime.
				loading.set(true);
				adapter = new ItemRecyclerViewAdapter(context,new ArrayList<Item>(), R.layout.list_item);
				loadNextPage(adapter.getItesm());
			}
			
			view.setLayoutManager(layoutManager);
			view.setAdapter(adapter);
			layoutManager.scrollToPosition(lastPos);
			
			view.addOnScrollListener(new InfiniteScrollListener(layoutManager,5){

				@Override
				public void loadMore(int total) {
					if(loading.compareAndSet(false, true)){
						
						log.debug("loadMore: {},page: {}",total,curentPage);
						final List<Item> ls = adapter.getItesm();
						
						// A negative counter means page 0 was never added, so the list is emptied
						// and paging starts over from page 0.
						if(reload || curentPage < 0){
							reload = false;
							ls.clear();
							curentPage = -1;
							loadNextPage(ls);
							adapter.notifyDataSetChanged();
						}else{
							loadNextPage(ls);
						}
					}
					
				}

				@Override
				public int getItemCount() {
					return adapter.getItemCount();
				}
				
			});
			
			if(versionChange == null) {
				versionChange = new OnDataVersionChange(){

					@Override
					public void onChange() {
						reload = true;
						lastPos = 0;
					}
					
				};
				Config.addOnDataVersionChangeListener(versionChange,false);
			}
		}

		@Override
		protected void onSave(Bundle outState) {
			log.debug("onSave: {}",outState);
		}
		
		@Override
		public void dropView(MainTab1View2 view) {
			super.dropView(view);
			lastPos = layoutManager.findFirstVisibleItemPosition();
			layoutManager = null;
			try{
				// The view is given an empty adapter so it no longer holds the shared one, which
				// the next view reuses; any exception from this is ignored.
				view.setAdapter(new RecyclerView.Adapter(){

					@Override
					public RecyclerView.ViewHolder onCreateViewHolder(
							ViewGroup parent, int viewType) {
						return null;
					}

					@Override
					public void onBindViewHolder(RecyclerView.ViewHolder holder,
							int position) {
						
					}

					@Override
					public int getItemCount() {
						return 0;
					}
					
				});
			}catch(Exception e){}
			Config.removeOnDataVersionChangeListener(versionChange);
			versionChange = null;
		}

		@Override
		protected void onExitScope() {
			log.debug("onExitScope");
			
		}
		
		public void scrollToPosition(int pos){
			// Remembered even with no view attached, so the next onLoad scrolls there.
			lastPos = pos;
			if(layoutManager != null){
				layoutManager.scrollToPosition(pos);
			}
		}
		
	}

}
