/*
 * Shows a full-screen WebView that loads the "url" intent extra with JavaScript enabled. The plain
 * WebViewClient keeps link navigation inside this view instead of handing it to another app.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webview = new WebView(this);
        setContentView(webview);

        String url = getIntent().getStringExtra("url");

        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(url);
    }
}
