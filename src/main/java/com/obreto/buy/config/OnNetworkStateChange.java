/*
 * Callback interface whose single method receives a boolean connectivity flag when notified.
 */
package com.obreto.buy.config;

public interface OnNetworkStateChange {

    // NET 发生变化
    void onChange(boolean isConnected);

}
