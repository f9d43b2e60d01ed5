/*
 * Two independent setup steps for a WebView: setup turns on JavaScript and DOM storage, and
 * configure makes pages use their viewport width and fit the screen on load.
 */
package webview;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The WebView settings that the pages need.
 */
public class WebViewHelper {
    public static void setup(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Without DOM storage, pages get no localStorage or sessionStorage to hold the injected
        // token.
        settings.setDomStorageEnabled(true);
    }

    public static void configure(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }
}
