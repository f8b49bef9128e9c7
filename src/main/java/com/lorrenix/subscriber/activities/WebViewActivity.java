/*
 * Shows a web page in a WebView under a collapsing toolbar, started through the static open
 * helpers that pack a title, a URL and an optional auth flag into the Intent. onCreate sets the
 * title, configures the WebView and its JavaScript bridge, then loads the URL. The progress bar is
 * shown whenever a page starts. When the page finishes, the client runs a script that calls back
 * into Android through the bridge to reveal the WebView and hide the progress bar, so the bridge
 * must be registered before the first load.
 */
package com.lorrenix.subscriber.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.StringRes;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.prefs.SubscriberPrefs;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class WebViewActivity extends CollapsingToolbarActivity {

    private static final String TITLE_EXTRA_NAME = "title";
    private static final String URL_EXTRA_NAME = "url";
    private static final String ADD_AUTH_EXTRA_NAME = "add_auth";
    private WebView webView;
    private View progressBar;

    /**
     * Resolves the string resource here so both overloads share the string-based Intent building.
     */
    public static void open(Context context, @StringRes int titleResId, String url) {
        open(context, context.getString(titleResId), url);
    }

    public static void open(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(TITLE_EXTRA_NAME, title);
        intent.putExtra(URL_EXTRA_NAME, url);
        context.startActivity(intent);
    }

    public static void openWithAuthorization(Context context, @StringRes int titleResId, String url) {
        openWithAuthorization(context, context.getString(titleResId), url);
    }

    /**
     * Works like open but also sets the auth flag, which makes loadUrl put the saved auth cookie
     * on the URL before loading.
     */
    public static void openWithAuthorization(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(TITLE_EXTRA_NAME, title);
        intent.putExtra(URL_EXTRA_NAME, url);
        intent.putExtra(ADD_AUTH_EXTRA_NAME, true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // A missing or empty title extra falls back to the app name.
        String title = getIntent().getStringExtra(TITLE_EXTRA_NAME);
        if (TextUtils.isEmpty(title)) {
            setupToolbar(R.string.app_name);
        } else {
            setupToolbar(title);
        }
        progressBar = findViewById(R.id.awv_progress_bar);

        setupWebView();

        loadUrl(getIntent().getStringExtra(URL_EXTRA_NAME));
    }

    private void setupWebView() {
        webView = findViewById(R.id.awv_web_view);
        setupWebSettings();
        webView.setWebViewClient(new CustomWebViewClient());
        // The name given here must match the object path in the script run by onPageFinished. If
        // it does not, that script fails in the page and the progress bar is never hidden.
        webView.addJavascriptInterface(new JavaScriptInterface(), "CallToAnAndroidFunction");
    }

    private void setupWebSettings() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);
        // Third-party cookie control exists only from Lollipop on, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
    }

    protected void loadUrl(String url) {
        Timber.d("Loading URL: %s", url);
        // Session cookies are cleared before the auth cookie is set, so no earlier session cookie
        // goes out with this load. The sync call then flushes the cookie store through the legacy
        // sync manager.
        if (getIntent().getBooleanExtra(ADD_AUTH_EXTRA_NAME, false)) {
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookie();
            cookieManager.setCookie(url, SubscriberPrefs.getAuthCookie());
            CookieSyncManager.getInstance().sync();
        }
        // Each page opened through this method carries this client header.
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Super-Client", "subscriber android 1.6.13");
        webView.loadUrl(url, headers);
    }

    /**
     * Posting to the WebView lets this be called from any thread. KitKat and later evaluate the
     * script directly, while older versions run it as a javascript: URL.
     */
    private void callJsFunction(String functionName) {
        webView.post(() -> {
            // if code is running on some old device then call old method for compatibility
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(functionName, null);
            } else {
                webView.loadUrl("javascript:" + functionName);
            }
        });
    }

    /**
     * Page script calls these methods on a WebView background thread, so view changes are moved to
     * the UI thread.
     */
    public class JavaScriptInterface {

        @JavascriptInterface
        public void showWebView() {
            runOnUiThread(() -> {
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            });
        }
    }

    private class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            callJsFunction("window.CallToAnAndroidFunction.showWebView()");
        }
    }

}
