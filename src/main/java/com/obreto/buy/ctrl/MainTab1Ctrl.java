/*
 * Declares a screen whose view is inflated from the layout named in its annotation, and supplies
 * one shared presenter for it. The presenter only logs each lifecycle callback it gets, so it
 * keeps no state and never touches the view.
 */
package com.obreto.buy.ctrl;

import android.os.Bundle;

import com.obreto.buy.R;
import com.obreto.buy.view.Layout;
import com.obreto.buy.view.MainTab1;

import flow.path.Path;

import mortar.MortarScope;
import mortar.ViewPresenter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Layout(R.layout.main_tab1)
public class MainTab1Ctrl extends Path {
	private static final Logger log = LoggerFactory.getLogger(MainTab1Ctrl.class);
	/**
	 * Null until the first getPresenter call creates it; every later call returns that same
	 * instance, so all views of this screen share one presenter.
	 */
	private static Presenter presenter = null;
	public static Presenter getPresenter() {
		if(presenter == null) {
			presenter = new Presenter();
		}
		return presenter;
	}
	
	public static class Presenter extends ViewPresenter<MainTab1>{

		@Override
		protected void onEnterScope(MortarScope scope) {
			log.debug("onEnterScope: {}",scope);
		}

		@Override
		protected void onLoad(Bundle savedInstanceState) {
			log.debug("onLoad: {}",savedInstanceState);
		}

		@Override
		protected void onSave(Bundle outState) {
			log.debug("onSave: {}",outState);
		}

		@Override
		protected void onExitScope() {
			log.debug("onExitScope");
		}
		
	}

}
