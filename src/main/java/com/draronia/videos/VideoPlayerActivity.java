/*
 * Shows the page named by the videoUrl extra in a WebView with JavaScript and DOM storage enabled.
 * The title bar shows the title extra, or "Video" if it is absent. The toolbar arrow and the
 * system back both go through onBackPressed, which walks the WebView's history before closing the
 * screen.
 */
package com.draronia.videos;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Opens videoUrl (a video link or one of the backend's web pages) in a web view under its title.
 * Back steps through the page history before it leaves the screen.
 */
public class VideoPlayerActivity extends Activity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIHelper.applyScreenSecurity(this);
        UIHelper.enableImmersiveMode(this);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(AppConstants.BG);
        setContentView(R.layout.activity_video_player);

        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.playerTitle)).setText(title != null ? title : "Video");
        // Routes the toolbar arrow through the same history-aware back handling.
        findViewById(R.id.backBtn).setOnClickListener(v -> onBackPressed());

        webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Links stay inside the player instead of leaving for a browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("videoUrl");
        // Without videoUrl the page stays blank, and the title still shows.
        if (url != null) webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView before the activity goes; it must not be used afterwards.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
