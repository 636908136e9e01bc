/*
 * Lists the user's spaces from UserService in a vertical list, or a single placeholder row when
 * there are none. onLoad builds the view and registers a user-change listener that rebuilds it on
 * the UI thread. While the list is shown its adapter is handed to UserService, and it is withdrawn
 * in the placeholder case and on dropView. A scroll listener keeps the first visible position in
 * the shared, lazily created presenter, so rebuilds and later views return to it.
 */
package com.obreto.buy.ctrl;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obreto.buy.R;
import com.obreto.buy.adapter.MySpaceRecyclerViewAdapter;
import com.obreto.buy.config.Config;
import com.obreto.buy.model.Item;
import com.obreto.buy.service.UserService;
import com.obreto.buy.view.Layout;
import com.obreto.buy.view.MainTab4View2;

import flow.path.Path;

import java.util.List;

import mortar.MortarScope;
import mortar.ViewPresenter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Layout(R.layout.main_tab4_view2)
public class MainTab4View2Ctrl extends Path {

    private final static Logger log = LoggerFactory.getLogger(MainTab4View2Ctrl.class);

    /**
     * Created once and reused, so lastPos and adapter outlive each view.
     */
    private static Presenter presenter = null;
    public static Presenter getPresenter(){
        if(presenter == null){
            presenter = new Presenter();
        }
        return presenter;
    }

    public static class Presenter extends ViewPresenter<MainTab4View2> {


        /**
         * First visible row, updated whenever the scroll state changes and restored in setupView.
         */
        int lastPos = 0;
        MySpaceRecyclerViewAdapter adapter = null;
        RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // The listener is only added alongside a LinearLayoutManager, which makes this
                // cast hold.
                lastPos = layoutManager.findFirstVisibleItemPosition();
            }
        };

        /**
         * Non-null while a view is loaded; keeps onLoad from registering a second listener.
         */
        UserService.OnUserChange mUserChange = null;

        @Override
        protected void onEnterScope(MortarScope scope) {
            log.debug("onEnterScope: {}", scope);
        }

        @Override
        protected void onLoad(Bundle savedInstanceState) {
            log.debug("onLoad: {}", savedInstanceState);
            // Kept so the posted rebuild can check that this view is still loaded.
            final MainTab4View2 view = getView();
            setupView(view);
            if (mUserChange == null) {
                mUserChange = new UserService.OnUserChange() {
                    @Override
                    public void onChange(String nick, String icon) {
                        Config.getContext().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A change posted just before the drop leaves the dropped view alone.
                                if (getView() == view)
                                    setupView(view);
                            }
                        });
                    }
                };
                UserService.addOnUserChange(mUserChange, false);
            }
        }


        /**
         * Picks placeholder or list from the current space list; called from onLoad and on each
         * user change.
         */
        private void setupView(RecyclerView rv) {
            Context context = rv.getContext();
            List<Item> lst = UserService.getSpaceList();
            // Null and empty lists are treated the same.
            if (lst == null || lst.size() == 0) {
                // show a single "empty" placeholder row
                rv.setLayoutManager(new LinearLayoutManager(context));
                // Always one row from my_empty_list_item, with nothing bound.
                rv.setAdapter(new RecyclerView.Adapter() {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        View view = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.my_empty_list_item, parent, false);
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
                });
                // Scrolling the placeholder does not move lastPos, so the list's position is kept
                // for the next rebuild.
                rv.removeOnScrollListener(mScrollListener);
                UserService.setSpaceAdapter(null);
            }else {
                // Single column, vertical.
                LinearLayoutManager layoutManager = new LinearLayoutManager(context);

                // A new adapter per rebuild, using the main_tab3_list_item row layout.
                adapter = new MySpaceRecyclerViewAdapter(
                        context, R.layout.main_tab3_list_item);

                rv.setAdapter(adapter);
                rv.setLayoutManager(layoutManager);
                // Removed first, so a second rebuild doesn't add it twice.
                rv.removeOnScrollListener(mScrollListener);
                rv.addOnScrollListener(mScrollListener);
                // Returns to the saved row; after a rebuild this is where the user last stopped
                // scrolling.
                layoutManager.scrollToPosition(lastPos);

                // Held by UserService until the placeholder branch or dropView clears it.
                UserService.setSpaceAdapter(adapter);
            }
        }

        @Override
        public void dropView(MainTab4View2 view) {
            // Cleanup happens before super.dropView; a rebuild posted earlier then sees that
            // getView is not its view and skips.
            view.removeOnScrollListener(mScrollListener);
            UserService.removeOnUserChange(mUserChange);
            mUserChange = null;
            UserService.setSpaceAdapter(null);
            super.dropView(view);
            try{
                // The dropped view keeps neither the layout manager nor the space adapter;
                // exceptions here are swallowed.
                view.setLayoutManager(null);
                view.setAdapter(new RecyclerView.Adapter() {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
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
            }catch (Exception e){

            }
        }

        @Override
        protected void onSave(Bundle outState) {
            log.debug("onSave: {}", outState);
        }

        @Override
        protected void onExitScope() {
            log.debug("onExitScope");
        }
    }
}
