package com.pelnerio.norlevan.screen;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnerio.facepro.R;

/**
 * Shows the page at the "URL" extra in the app's own web view, for when no browser can open it;
 * links open in the same view. The back button goes back a page, or closes the screen.
 */
public class ScreenSimpleWebView extends BaseScreen {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_simple_webview);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
        String url = getIntent().getStringExtra("URL");
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
