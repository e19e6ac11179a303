package com.telrotix.renxiao.util;

import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebviewUtil {

    /**
     * Readies the WebView for the member site (JavaScript, DOM storage, cookies kept so the site's
     * login cookie reaches the app) and loads the url.
     */
    public void getHtml(String url, WebView webView) {
        // Settings are applied before loadUrl, so the first page already runs with them.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // CookieManager is process-wide, so this also affects every other WebView.
        CookieManager.getInstance().setAcceptCookie(true);
        webView.loadUrl(url);
    }
}
