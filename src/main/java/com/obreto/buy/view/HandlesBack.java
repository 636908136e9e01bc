/*
 * Lets a view consume a back press before BackSupport asks Flow.
 */
package com.obreto.buy.view;

public interface HandlesBack {
    boolean onBackPressed();
}
