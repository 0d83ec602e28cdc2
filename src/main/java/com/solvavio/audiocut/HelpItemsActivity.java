/*
 * Shows the page passed in the "url" intent extra in a WebView, with a loading view, a tappable
 * error view and a title taken from the page. The WebViewClient switches between these three views
 * using loadFailed, which onPageStarted clears and onReceivedError sets; onPageFinished and
 * onReceivedTitle then read it. shouldOverrideUrlLoading routes every link: recognised markers
 * open an external app, an app market, VideoPlayActivity or customer service, and everything else
 * loads here. The back key walks the WebView history before closing the activity.
 */
package com.solvavio.audiocut;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.media.NetworkUtil;
import app.media.RegexUtils;
import com.solvavio.util.FileUtils;
import pay.ConfirmDialog;

public class HelpItemsActivity extends AppCompatActivity {
    WebView webView;
    TextView titleView;
    ImageView backButton;
    String url = "";
    LinearLayout errorView, loadingView;
    /**
     * The URL of the last started page, reloaded when the error view is tapped.
     */
    String currentUrl = "";
    /**
     * Reset at each page start, so an earlier failure does not hide a later successful load.
     */
    boolean loadFailed;
    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // onPageFinished also fires after an error, and this check keeps the error view on
            // screen instead of revealing the failed page.
            if (!loadFailed) {
                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadFailed = false;
            currentUrl = url;
            loadingView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            loadFailed = true;
            loadingView.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // A matching embedded-player link asks for confirmation and then opens in an external
            // app. Returning true stops the WebView from loading it itself.
            if (url.contains("v.qq.com/txp/iframe/player")) {
                ConfirmDialog dialog = new ConfirmDialog(HelpItemsActivity.this);
                dialog.setTitleText("系统浏览器打开").setMessageText("为了更好的全屏视频观看体验，会跳转到系统浏览器打开视频播放页面。");
                dialog.setPositiveButton("打开观看", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse( url ); //以其他浏览器打开链接
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return true;
            } else if (url.contains("market://")) {
                // The pattern captures what follows "id=" in the URL. The result decides between
                // opening the market through FileUtils.openAppMarket and a plain ACTION_VIEW
                // intent.
                String packageName = RegexUtils.extractLastGroup("id=(.*)", url);
                if (FileUtils.isAppInstalled(packageName)) {
                    FileUtils.openAppMarket(HelpItemsActivity.this, packageName);
                } else {
                    Uri uri = Uri.parse( url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles this link; stay on the current page.
                    }
                }
                return true;
            }
            if (url.contains("openoutsidebrower://")) {
                Uri uri = Uri.parse(url.replace("openoutsidebrower://", "")); //以其他浏览器打开链接
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            } else if (url.contains("openactivityvideo://")) {
                // The text left after removing the marker is passed as the "url" extra to
                // VideoPlayActivity.
                String videoUrl = url.replace("openactivityvideo://", "");
                Intent intent = new Intent(HelpItemsActivity.this, VideoPlayActivity.class);
                intent.putExtra("url", videoUrl);
                startActivity(intent);
                return true;
            } else if (url.contains("openqq")) {
                MyApplication.showCustomerService(HelpItemsActivity.this);
                return true;
            } else {
                view.loadUrl(url.replace("openselfbrower://", ""));
                return true;
            }
        }
    };

    WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // A failed load shows a fixed failure title instead of the title reported by the error
            // page.
            if (loadFailed) titleView.setText("加载失败");
            else titleView.setText(title);
        }


    };

    public void init() {
        backButton = findViewById(R.id.back);
        titleView = findViewById(R.id.title);
        webView = findViewById(R.id.webview);
        loadingView = findViewById(R.id.loading);
        errorView = findViewById(R.id.error);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        //在JS中执行window.open
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 设置不允许访问文件数据
        webSettings.setAllowFileAccess(false);
        //以概览模式加载页面
        webSettings.setLoadWithOverviewMode(true);
        // When offline, cached content is used where available instead of requiring the network.
        if (NetworkUtil.isNetworkAvailable(this))
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        else webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        //支持缩放，默认为true。是下面那个的前提
        webSettings.setSupportZoom(false);
        //设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.setBuiltInZoomControls(false);
        //开启 DOM storage 功能
        webSettings.setDomStorageEnabled(true);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying reloads the last started URL, not the original extra, so a failure
                // after in-page navigation retries that page.
                webView.loadUrl(currentUrl);
            }
        });

        // Downloads are not handled in the WebView. Each one is handed to another app through an
        // ACTION_VIEW intent on the download URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        // Kept hidden until the page-start and page-finish callbacks decide which view to show.
        webView.setVisibility(View.INVISIBLE);
        webView.loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_article_content);
        url = getIntent().getStringExtra("url");
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
        webView = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history. Only when there is no earlier page does the key
        // fall through to the default handling.
        if (webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
