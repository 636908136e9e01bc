/*
 * Shows the full list of categories in a recycler view found inside the tab's layout, fetched in a
 * single request rather than by pages. One shared presenter keeps the adapter between attachments
 * and only builds a new one, with a fresh request, on its first load or after a data-version
 * change marks the list stale. The reply is appended and announced on the UI thread, and dropping
 * the view records the first visible row for the next load and swaps in an empty adapter.
 */
package com.obreto.buy.ctrl;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.obreto.buy.R;
import com.obreto.buy.adapter.CategoryRecyclerViewAdapter;
import com.obreto.buy.config.Config;
import com.obreto.buy.config.OnDataVersionChange;
import com.obreto.buy.model.Category;
import com.obreto.buy.service.CategoryService;
import com.obreto.buy.view.Layout;
import com.obreto.buy.view.MainTab2;

import flow.path.Path;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import mortar.MortarScope;
import mortar.ViewPresenter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Layout(R.layout.main_tab2)
public class MainTab2Ctrl extends Path {
	private static final Logger log = LoggerFactory.getLogger(MainTab2Ctrl.class);
	private static Presenter presenter = null;
	public static Presenter getPresenter() {
		if(presenter == null) {
			presenter = new Presenter();
		}
		return presenter;
	}
	
	public static class Presenter extends ViewPresenter<MainTab2>{
		LinearLayoutManager layoutManager = null;
		int lastPos = 0;
		CategoryRecyclerViewAdapter adapter = null;
		final AtomicBoolean loading = new AtomicBoolean(false);
		OnDataVersionChange versionChange = null;
		boolean reload = false;
		
		@Override
		protected void onEnterScope(MortarScope scope) {
			log.debug("onEnterScope: {}",scope);
		}
		
		private void getAll(){
			CategoryService.getAll(new CategoryService.QueryCallback() {
				
				@Override
				public void onOk(final List<Category> categories) {
					Config.getContext().runOnUiThread(new Runnable(){

						@Override
						public void run() {
							// Categories are appended to whatever the adapter already holds and
							// the whole set is redrawn; the loading flag is cleared here on the UI
							// thread after that.
							adapter.getItems().addAll(categories);
							adapter.notifyDataSetChanged();
							loading.set(false);
						}
					});
				}
				
				@Override
				public void onErr(String msg, Exception e) {
					log.warn(msg, e);
					// A failed request leaves the list as it is; the next fetch happens only when
					// a reload makes onLoad build a new adapter.
					loading.set(false);
				}
			});
		}

		@Override
		protected void onLoad(Bundle savedInstanceState) {
			log.debug("onLoad: {}",savedInstanceState);
			final MainTab2 tabView = getView();
			// The presenter's view is the tab container; the list is the child with this id,
			// looked up again in dropView.
			final RecyclerView view = (RecyclerView)tabView.findViewById(R.id.recyclerview);
			
			final Context context = tabView.getContext();
			layoutManager = new LinearLayoutManager(context);
			
			if(adapter == null || reload) {
				reload = false;
				loading.set(true);
				// A new adapter starts with an empty list, which getAll fills when its reply
				// arrives.
				adapter = new CategoryRecyclerViewAdapter(context,new ArrayList<Category>());
				getAll();
			}
			
			view.setLayoutManager(layoutManager);
			view.setAdapter(adapter);
			layoutManager.scrollToPosition(lastPos);
			
			if(versionChange == null) {
				versionChange = new OnDataVersionChange(){

					@Override
					public void onChange() {
						// Nothing is fetched here; the next onLoad sees the flag, builds a fresh
						// adapter and starts again from the top row.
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
		public void dropView(MainTab2 tabView) {
			super.dropView(tabView);
			RecyclerView view = (RecyclerView)tabView.findViewById(R.id.recyclerview);
			// Read before the layout manager is cleared, so the next onLoad can scroll back to
			// this row.
			lastPos = layoutManager.findFirstVisibleItemPosition();
			layoutManager = null;
			try{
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
		
		
	}

}
