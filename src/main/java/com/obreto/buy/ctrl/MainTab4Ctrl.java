/*
 * Path annotated with the main_tab4 layout whose single, lazily created presenter keeps no state
 * and only logs each Mortar lifecycle callback it receives.
 */
package com.obreto.buy.ctrl;

import android.os.Bundle;

import com.obreto.buy.R;
import com.obreto.buy.view.Layout;
import com.obreto.buy.view.MainTab4;

import flow.path.Path;

import mortar.MortarScope;
import mortar.ViewPresenter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Layout(R.layout.main_tab4)
public class MainTab4Ctrl extends Path {

    private final static Logger log = LoggerFactory.getLogger(MainTab4Ctrl.class);

    /**
     * Made on the first call and reused afterwards, so each view of this path shares one
     * presenter.
     */
    private static Presenter presenter = null;
    public static Presenter getPresenter(){
        if(presenter == null){
            presenter = new Presenter();
        }
        return presenter;
    }

    /**
     * Each hook only writes a debug line; the presenter does not touch its view.
     */
    public static class Presenter extends ViewPresenter<MainTab4> {

        @Override
        protected void onEnterScope(MortarScope scope) {
            log.debug("onEnterScope: {}", scope);
        }

        @Override
        protected void onLoad(Bundle savedInstanceState) {
            log.debug("onLoad: {}", savedInstanceState);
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
