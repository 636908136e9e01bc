/*
 * Callback that notifyDataChanged calls when the data version or URL has changed.
 */
package com.obreto.buy.config;

/**
 * 版本更改回调事件
 */
public interface OnDataVersionChange {
    void onChange();
}
