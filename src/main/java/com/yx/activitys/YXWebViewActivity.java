/*
 * Shows a help page in a JavaScript-enabled WebView, loading the url extra and updating that field
 * with each followed http link, so the retry button reloads the latest page. Load errors blank the
 * view and reveal the retry button. A progress bar tracks loading, and the page title replaces the
 * activity title when it contains no dot. Back moves through web history before finishing the
 * activity.
 */
package com.yx.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.yx.R;

import util.AppUtils;
import app.common.CryptoUtil;

public class YXWebViewActivity extends AppCompatActivity {

    private WebView webView;
    private String url;
    private ProgressBar progressBar;
    private RelativeLayout retryButton;
    /**
     * Set in init before initViews, so the link handler can pass it to openServiceChat.
     */
    private Activity activity;

    private void initViews() {
        webView = findViewById(R.id.wx_webView);
        progressBar = findViewById(R.id.wx_webView_progressBar);
        retryButton = findViewById(R.id.online_error_btn_retry);

        retryButton.setVisibility(View.GONE);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl(url);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryButton.setVisibility(View.GONE);
                webView.loadUrl(url);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);

                retryButton.setVisibility(View.VISIBLE);
                // Loading about:blank hides the WebView's own error page behind the retry button;
                // url still holds the failed address for the retry.
                YXWebViewActivity.this.webView.loadUrl("about:blank");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // For a link ending in ?uin=12345, group 1 of the regex yields 12345, which is
                // passed to openServiceChat.
                if (url.startsWith("mqqwpa")) {
                    String qq = AppUtils.matchGroup(url, "uin=(\\d+)", 1);
                    CryptoUtil.openServiceChat(activity, qq);
                }

                if (url.startsWith("http")) {
                    YXWebViewActivity.this.url = url;
                    view.loadUrl(url);
                }

                // Returning true means the WebView never navigates by itself: http and https links
                // are loaded explicitly, and any other scheme, including mqqwpa after handling, is
                // dropped.
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                progressBar.setProgress(newProgress);
                // The bar hides once progress reaches its maximum, 100 by default, and shows again
                // when a later load reports less.
                if (progressBar.getMax() == newProgress) {
                    progressBar.setVisibility(View.GONE);

                    // Titles containing a dot, such as a bare host name, are skipped, so only
                    // text-like page titles replace the activity title.
                    if (webView.getTitle() != null && webView.getTitle().length() > 0 && !webView.getTitle().contains(".")) {
                        setTitle(webView.getTitle());
                    }
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void init() {
        activity = this;

        url = getIntent().getStringExtra("url");
        getIntent().getStringExtra("title");

        initViews();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(0);
            // Set only when an action bar exists; onProgressChanged may later replace it with the
            // page title.
            setTitle("支付帮助");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_wx_web_view);

        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and finishes only on the first page; returning
        // true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The action bar's up arrow closes the activity; the event is still passed to super.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
