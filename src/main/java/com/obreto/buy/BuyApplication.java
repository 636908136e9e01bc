package com.obreto.buy;

import android.app.Application;

import mortar.MortarScope;

/**
 * Holds the root Mortar scope, under which MainActivity builds its activity scope.
 */
public class BuyApplication extends Application {
    private MortarScope rootScope;

    @Override
    public Object getSystemService(String name) {
        if (rootScope == null) {
            rootScope = MortarScope.buildRootScope().build("Root");
        }
        return rootScope.hasService(name) ? rootScope.getService(name) : super.getSystemService(name);
    }
}
