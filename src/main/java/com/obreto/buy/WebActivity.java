/*
 * Shows a single web page inside the app, taking the page address and toolbar title from the
 * launching Intent's EXTRA_URL and EXTRA_TITLE extras. onCreate sets up the toolbar with an up
 * arrow. It configures the WebView for script, DOM storage, a fixed user agent and pop-up windows,
 * then loads the address. MyWebViewClient keeps each followed link inside this WebView.
 * MyWebChromeClient sends pop-up windows back through that same client, so navigation ends up in
 * the one webView field.
 */
package com.obreto.buy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obreto.buy.config.Config;
import com.obreto.buy.util.Platforms;
import com.obreto.buy.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebActivity extends AppCompatActivity {
    private static final Logger log = LoggerFactory.getLogger(WebActivity.class);
    /**
     * Intent extra keys read once in onCreate; a caller puts the page address and the toolbar
     * title under them.
     */
    public static final String EXTRA_URL = "WebActivity_url";
    public static final String EXTRA_TITLE = "WebActivity_title";

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // 获取传递参数
        Intent intent = getIntent();
        final String url = intent.getStringExtra(EXTRA_URL);
        final String title = intent.getStringExtra(EXTRA_TITLE);
        // Both extras are logged at warn level, and the check skips the string concatenation when
        // warn logging is off.
        if (log.isWarnEnabled()) {
            log.warn("title:" + title);
            log.warn("url:" + url);
        }

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        Utils.applyFont(this, toolbar);
        // The toolbar's title view may not be found, hence the null check; when present, its font
        // padding is turned off after the custom font is applied above.
        final TextView ttv = Utils.getTitleView4Toolbar(toolbar);
        if (ttv != null) {
            ttv.setIncludeFontPadding(false);
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(title);

        webView = (WebView) this.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setUserAgentString(Config.USER_AGENT_STRING);
        webSettings.setJavaScriptEnabled(true);
        // With multiple windows enabled, pages that open a new window go through
        // MyWebChromeClient.onCreateWindow.
        webSettings.setSupportMultipleWindows(true);
        // On Wi-Fi every load bypasses the cache; on other connections the default cache mode is
        // kept.
        if (Platforms.isWiFiConnected(this)) {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        // The up arrow closes this activity; any other item falls through to the superclass
        // handler.
        if (id == android.R.id.home) { // results from the click on up arrow button
            finish();
            handled = true;
        }

        if (!handled) handled = super.onOptionsItemSelected(item);
        return handled;
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            log.debug(url);
            if (url.startsWith("taobao:")) {
                view.loadUrl("http" + url.substring(6));
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Logs each sub-resource the page fetches, when debug logging is on.
            if (log.isDebugEnabled()) {
                log.debug(url);
            }
        }
    }

    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The new window's page opens in this WebView, as every other navigation does.
            WebView window = new WebView(WebActivity.this);
            // This throwaway view only catches the first link the pop-up tries to open. It hands
            // that link to a fresh MyWebViewClient together with the activity's webView instead of
            // itself.
            window.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return new MyWebViewClient().shouldOverrideUrlLoading(webView, url);
                }
            });
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(window);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onHideCustomView() {

        }
    }
}
