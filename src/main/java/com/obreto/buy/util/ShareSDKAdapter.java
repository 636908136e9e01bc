/*
 * Hides the ShareSDK logo when the authorization screen is created.
 */
package com.obreto.buy.util;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

/**
 * 授权界面适配器
 *
 */
public class ShareSDKAdapter extends AuthorizeAdapter {

    @Override
    public void onCreate() {
        hideShareSDKLogo();
    }

}
