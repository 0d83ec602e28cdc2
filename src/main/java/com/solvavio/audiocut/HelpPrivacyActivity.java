/*
 * Shows a web page inside an in-app WebView, with a loading panel and a tap-to-retry error panel;
 * the page address comes from the launching intent's "url" extra. The WebViewClient switches
 * between the three views as each load starts, fails or finishes, and the WebChromeClient puts the
 * page title in the header. Both clients share the hasError and currentUrl fields: a start clears
 * the flag and records the address, a failure sets the flag, and the finish and title callbacks
 * read it. The back key steps through page history before it closes the screen.
 */
package com.solvavio.audiocut;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.media.NetworkUtil;

public class HelpPrivacyActivity extends AppCompatActivity {

    WebView webView;
    String url = "";
    ImageView backButton;
    TextView titleView;
    LinearLayout loadingLayout;
    LinearLayout errorLayout;

    String currentUrl = "";
    /**
     * Set by onReceivedError and cleared at the next onPageStarted. While it is set,
     * onPageFinished leaves the error panel up and the header shows the failure text instead of
     * the page title.
     */
    boolean hasError = false;
    int loadProgress;

    WebViewClient webViewClient = new WebViewClient() {
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            if (!HelpPrivacyActivity.this.hasError) {
                HelpPrivacyActivity.this.loadingLayout.setVisibility(View.GONE);
                HelpPrivacyActivity.this.errorLayout.setVisibility(View.GONE);
                HelpPrivacyActivity.this.webView.setVisibility(View.VISIBLE);
                HelpPrivacyActivity.this.loadProgress = 0;
            }
        }

        // This runs before any error for the same load, so clearing the flag here lets a retry
        // succeed. The address recorded here is what the error panel reloads.
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
            HelpPrivacyActivity.this.hasError = false;
            HelpPrivacyActivity.this.currentUrl = url;
            HelpPrivacyActivity.this.loadingLayout.setVisibility(View.VISIBLE);
            HelpPrivacyActivity.this.errorLayout.setVisibility(View.GONE);
            HelpPrivacyActivity.this.webView.setVisibility(View.GONE);
        }

        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            HelpPrivacyActivity.this.hasError = true;
            HelpPrivacyActivity.this.loadingLayout.setVisibility(View.GONE);
            HelpPrivacyActivity.this.webView.setVisibility(View.GONE);
            HelpPrivacyActivity.this.errorLayout.setVisibility(View.VISIBLE);
        }

        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            webView.loadUrl(url.replace("openselfbrower://", ""));
            return true;
        }
    };
    /**
     * A title can arrive after an error has been recorded for the load, so the flag decides
     * whether the header shows the fixed failure text or the page's own title.
     */
    WebChromeClient chromeClient = new WebChromeClient() {
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);
            if (HelpPrivacyActivity.this.hasError) {
                HelpPrivacyActivity.this.titleView.setText("加载失败");
            } else {
                HelpPrivacyActivity.this.titleView.setText(title);
            }
        }
    };

    public void init() {
        backButton = findViewById(R.id.backButton);
        titleView = findViewById(R.id.titleView);
        webView = findViewById(R.id.webView);
        loadingLayout = findViewById(R.id.loadingLayout);
        errorLayout = findViewById(R.id.errorLayout);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                HelpPrivacyActivity.this.finish();
            }
        });
        webView.setWebChromeClient(this.chromeClient);
        webView.setWebViewClient(this.webViewClient);
        WebSettings wSettings = webView.getSettings();
        wSettings.setJavaScriptEnabled(true);

        // With a network, pages load normally. Offline, any cached copy is used even if it is
        // stale, and the network is tried only when nothing is cached.
        if (NetworkUtil.isNetworkAvailable(this)) {
            wSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            wSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        wSettings.setSupportZoom(false);
        wSettings.setBuiltInZoomControls(false);

        webView.loadUrl(url);
        // Retry reloads the last page that started loading, not the intent's url. A failure after
        // following a link therefore retries that link.
        errorLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                HelpPrivacyActivity.this.webView.loadUrl(HelpPrivacyActivity.this.currentUrl);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_privacy);
        url = getIntent().getStringExtra("url");
        init();
    }

    /**
     * The WebView is destroyed after the superclass call and the field is then cleared, so no code
     * may use webView once this has run.
     */
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
        webView = null;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks back through WebView history first and only closes the screen when there is
        // nothing to go back to.
        if (!webView.canGoBack() || keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        webView.goBack();
        return true;
    }
}
