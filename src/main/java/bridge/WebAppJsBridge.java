package bridge;

import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * The calls that pages make into the app; the page's fragment does the work.
 */
public class WebAppJsBridge {
    @JavascriptInterface
    public void buyEssayMarkingVip(String data) {
        Log.v("WebAppJsBridge", "buyEssayMarkingVip");
    }

    @JavascriptInterface
    public void buyWisdomVip(String data) {
        Log.v("WebAppJsBridge", "buyWisdomVip");
    }

    @JavascriptInterface
    public void selectedTabbar(String data) {
        Log.v("WebAppJsBridge", "selectedTabbar");
    }
}
