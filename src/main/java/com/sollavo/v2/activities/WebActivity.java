/*
 * Shows one URL in a WebView, with an optional toolbar title and loading spinner. Callers build
 * the launch intent through getWebActivityIntent, and onCreate reads the same extras back. Back
 * first walks the page history before leaving, and the WebView is destroyed with the activity.
 */
package com.sollavo.v2.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralevio.v2.rc.R;

// A web page in the app
public class WebActivity extends TrackableActivity {

    public static final String WEB_URL_KEY = "com.sollavo.kiss.WebActivity.WEB_URL_KEY";
    private static final String TITLE_KEY = "com.sollavo.kiss.WebActivity.TITLE_KEY";
    private static final String SHOW_LOADER_KEY = "com.sollavo.kiss.WebActivity.SHOW_LOADER_KEY";

    private WebView mWebView;

    // The two middle flags (every caller passes false) are not used; showLoader: a spinner until the page is loaded
    public static Intent getWebActivityIntent(Context context, String url, String title, boolean unused1, boolean unused2,
                                              boolean showLoader) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(WEB_URL_KEY, url);
        intent.putExtra(TITLE_KEY, title);
        intent.putExtra(SHOW_LOADER_KEY, showLoader);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        String title = getIntent().getStringExtra(TITLE_KEY);
        if (title != null) {
            setToolbarTitle(title);
        }

        final View progress = findViewById(R.id.webProgress);
        // Without the loader extra the spinner starts hidden, and the onPageFinished callback
        // below finds nothing to hide.
        progress.setVisibility(getIntent().getBooleanExtra(SHOW_LOADER_KEY, false) ? View.VISIBLE : View.GONE);
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The first finished load hides the spinner; later navigations inside the view do
                // not show it again.
                progress.setVisibility(View.GONE);
            }
        });
        mWebView.loadUrl(getIntent().getStringExtra(WEB_URL_KEY));
    }

    @Override
    public void onBackPressed() {
        // Back steps through pages visited inside the view and only closes the activity once that
        // history is empty.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView's resources as the activity ends; mWebView must not be used after
        // this.
        mWebView.destroy();
        super.onDestroy();
    }
}
