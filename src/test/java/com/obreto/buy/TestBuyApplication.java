package com.obreto.buy;

import shop.ShopServer;

/**
 * The application under the tests (robolectric.properties): BuyApplication with the shop server
 * stand-in started first, so that the app's server URLs point at it.
 */
public class TestBuyApplication extends BuyApplication {
    @Override
    public void onCreate() {
        ShopServer.shared();
        super.onCreate();
    }
}
