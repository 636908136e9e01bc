/*
 * Routes a back press: the view gets the first chance through HandlesBack, otherwise Flow goes
 * back.
 */
package com.obreto.buy.view;

import android.view.View;

import flow.Flow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackSupport {

    private static final Logger log = LoggerFactory.getLogger(BackSupport.class);

    /**
     * Returns false only when the view declines and Flow cannot go back.
     */
    public static boolean onBackPressed(View childView) {
        if (childView instanceof HandlesBack && ((HandlesBack) childView).onBackPressed()) {
            log.debug("onBackPressed 1: true");
            return true;
        }
        boolean r = Flow.get(childView).goBack();
        log.debug("onBackPressed 2: {}", r);
        return r;
    }

    private BackSupport() {
    }
}
