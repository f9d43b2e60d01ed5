/*
 * Hosts a WebView that loads the URL passed in the fragment arguments and exposes a JavaScript
 * bridge through which the page can start VIP purchases, close itself, ask for login, open further
 * same-origin pages and switch tabs. A purchase runs from a bridge method through buyVip and
 * onPayResult to the host's pay dialog, and its outcome comes back as a VipPayResultEvent on the
 * event bus that is handed to the page's buyCallback. A login request shows LoginFragment, and a
 * LoginSuccessEvent closes it, calls the page's loginCallback and reruns token sync. loadPage and
 * syncToken read the stored token and its time, clear them for guests, post refresh or replace
 * events as the token ages, and write it into page storage only for URLs that share the scheme,
 * host and port of pageUrl. Bus registration lives from onCreate to onDestroy.
 */
package app.dornevik;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.blankj.utilcode.util.ThreadUtils;
import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.login.LoginFragment;
import com.bravano.vvportal.webapp.activity.WebAppCallback;
import com.tongjidx.aJs7UK4.R;

import network.VipPayRequest;
import network.PayResultParser;

import json.JsonObjectWrapper;
import json.JsonParser;

import java.io.UnsupportedEncodingException;

import config.AppConfigStore;

import webview.WebViewHelper;

import bridge.WebAppJsBridge;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import crash.CrashReporter;

import model.PopupData;
import model.PayResponse;

import pay.VipPayResultEvent;
import bus.EventBusHelper;
import webevent.TokenTimeUtils;
import event.JumpToPageEvent;
import event.TokenRefreshEvent;
import webevent.LoginSuccessEvent;
import event.ReplaceTokenEvent;

public class DorneVikFragment extends Fragment {
    private WebView webView;
    /**
     * Set in onAttach only when the context implements WebAppCallback, otherwise it stays null;
     * showPayPopup, closeWebPage and openWebView call it without checking.
     */
    private WebAppCallback webAppActivity;
    /**
     * Static, so it is shared by every instance and survives the fragment; it holds the id of the
     * last pay popup shown, starts at -1, and becomes the third argument of buyCallback after a
     * successful payment.
     */
    private static int popupId = -1;
    /**
     * Read from the PAGE_URL argument in onCreate; it is also the reference origin for
     * isPageOrigin, so a null value makes every origin check false.
     */
    private String pageUrl;

    /**
     * The id is stored after the dialog is requested, so that a later successful VipPayResultEvent
     * can tell the page which popup it belonged to.
     */
    private void showPayPopup(PopupData popupData) {
        webAppActivity.showPayDialog(popupData, null);
        popupId = popupData.id;
    }

    /**
     * The first argument to create is false here. The subscribe callback gets either an answer or
     * a throwable, and both go to onPayResult. Checked encoding and JSON exceptions thrown while
     * building the request are rethrown unchecked, so they leave the calling bridge method.
     */
    private void buyVip(int cid, String identity, int mid, String cpCode) {
        try {
            VipPayRequest.create(false, cid, identity, mid, cpCode).subscribe((answer, throwable) -> onPayResult(answer, throwable));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A popup is shown only when the answer parses to a response that carries popup data; any
     * other answer is dropped without a log. The answer and throwable checks are independent, so
     * both run when both values are present.
     */
    private void onPayResult(Pair answer, Throwable throwable) {
        if (answer != null) {
            PayResponse response = PayResultParser.parse(answer);
            if (response != null && response.popupData != null) {
                Log.v("pageOneFragment"," ==================<拉起支付弹窗> =================");
                showPayPopup(response.popupData);
            }
        }
        if (throwable != null) {
            CrashReporter.report(throwable);
        }
    }

    /**
     * Receives the value that buyCallback(true, ...) returns to evaluateJavascript; the value is
     * not used.
     */
    private static void onPaySuccessCallback(String s) {

    }

    /**
     * Receives the value returned by buyCallback(false, ...); the value is not used.
     */
    private static void onPayFailCallback(String s) {

    }

    /**
     * Walks every fragment of the manager, logging class name and tag, and returns true if any has
     * the tag FRAG_SETTING. An exception during the walk is logged and the state reached so far is
     * returned. The callers in this class ignore the result, so it only produces log output.
     */
    private boolean containsSettingFragment(FragmentManager fragmentManager){
        boolean state = false;
        try {
            for (Fragment fragment : fragmentManager.getFragments()) {
                Log.i("pageOneFragment", "<getAppAllFragment> " + "name==" + fragment.getClass().getName() + " tag== " + fragment.getTag());
                if ("FRAG_SETTING".equals(fragment.getTag())){
                    state = true;
                }
            }
        } catch (Exception e) {
            Log.e("Error", "<getAppAllFragment_Error> " + e);
        }
        return state;
    }

    /**
     * Receives the value returned by the page's loginCallback; the value is not used.
     */
    private static void onLoginCallback(String s) {

    }

    private boolean isPageOrigin(String url) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(pageUrl)) {
            return false;
        }
        Uri base = Uri.parse(pageUrl);
        Uri target = Uri.parse(url);
        return base.getScheme() != null && base.getHost() != null
                && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    /**
     * The URL goes into the arguments Bundle under PAGE_URL, which the framework keeps across
     * fragment recreation and onCreate reads back.
     */
    public static DorneVikFragment newInstance(String url){
        DorneVikFragment fragment = new DorneVikFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PAGE_URL", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Runs the same token steps as loadPage without loading anything, checking the origin of the
     * page currently shown. It is called after a successful login.
     */
    private void syncToken() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        String token = AppConfigStore.getToken();
        final int tokenTime = AppConfigStore.getTokenTime();
        Log.d("pageOneFragment", " <Token> " + (TextUtils.isEmpty(token) ? "empty" : "***"));
        Log.d("pageOneFragment", " <tokenTime> " + tokenTime);
        Log.d("pageOneFragment", " <tokenTimeNew_B> 是否超过3.5小时 " + TokenTimeUtils.isOverHours(tokenTime, 3.5));
        Log.d("pageOneFragment", " <tokenTimeNew_B> 是否超过4小时 " + TokenTimeUtils.isOverHours(tokenTime, 4.0));
        // Guests get the token cleared to null and the time to -1, so later calls skip the token
        // branch, and WebStorage data is deleted for every origin.
        if (BaseApplication.instance.getUserInfo().isGuest()) {
            AppConfigStore.setToken(null);
            AppConfigStore.setTokenTime(-1);
            Log.d("pageOneFragment", " <Token> 游客状态，不提供Token ");
            WebStorage.getInstance().deleteAllData();
        } else if (!TextUtils.isEmpty(token) && tokenTime != -1) {
            // When isOverHours reports the 4.0 mark passed, a TokenRefreshEvent is posted; between
            // the 3.5 and 4.0 marks a ReplaceTokenEvent carries the current token; otherwise
            // nothing is posted. The injection below uses the current token in every case.
            if (TokenTimeUtils.isOverHours(tokenTime, 3.5)) {
                if (TokenTimeUtils.isOverHours(tokenTime, 4.0)) {
                    Log.e("pageOneFragment", " <重新获取Token> ");
                    EventBusHelper.getDefault().post(new TokenRefreshEvent());
                } else {
                    Log.e("pageOneFragment", " <置换Token> ");
                    EventBusHelper.getDefault().post(new ReplaceTokenEvent(token));
                }
            } else {
                Log.v("pageOneFragment", " <Token有效> ");
            }
            Log.v("pageOneFragment", " <Token> " + (TextUtils.isEmpty(token) ? "empty" : "***"));
            Log.v("pageOneFragment", " <Token_Time> " + tokenTime);
            Log.v("pageOneFragment", " <Token_Status> " + AppConfigStore.getTokenStatus());
            // Page storage is written only when the token status equals 1.
            if (AppConfigStore.getTokenStatus() == 1) {
                // javascript: URLs run in the current document, so the token and time reach both
                // localStorage and sessionStorage at once, but only when the shown page has the
                // same origin.
                if (isPageOrigin(webView.getUrl())) {
                    webView.loadUrl("javascript:localStorage.setItem('token', '"+ token +"');");
                    webView.loadUrl("javascript:localStorage.setItem('token_time', '"+ tokenTime +"');");
                    webView.loadUrl("javascript:sessionStorage.setItem('token', '"+ token +"');");
                    webView.loadUrl("javascript:sessionStorage.setItem('token_time', '"+ tokenTime +"');");
                }
                // Replaces the client installed in initWebView, so onReceivedError logging stops
                // from here on. Each later page that finishes on the same origin gets the token
                // written to localStorage again.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        if (!isPageOrigin(url)) {
                            return;
                        }
                        // token and tokenTime are captured when this method runs, so later pages
                        // receive those values even if the stored token changes afterwards.
                        String strToken = "window.localStorage.setItem('token','" + token + "');";
                        String strTokenTime = "window.localStorage.setItem('token_time','" + tokenTime + "');";
                        String strUrl = "javascript:(funcation({ var localStorage = window.localStorage;localStorage.setItem('token','" + token + "')localStorage.setItem('token_time','" + tokenTime + "')}))()";
                        // evaluateJavascript exists from KITKAT (API 19); older versions use a
                        // javascript: URL followed by a reload.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            view.evaluateJavascript(strToken + strTokenTime, null);
                        } else {
                            view.loadUrl(strUrl);
                            view.reload();
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts loading url, then runs the same token steps as syncToken. On the first call from
     * initWebView, getUrl returns null, so the immediate write is skipped and only onPageFinished
     * stores the token.
     */
    private void loadPage(String url) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        // Read before loadUrl, so the origin check for the immediate write uses the URL that was
        // shown when the call was made.
        String shownUrl = webView.getUrl();
        webView.loadUrl(url);
        String token = AppConfigStore.getToken();
        final int tokenTime = AppConfigStore.getTokenTime();
        Log.d("pageOneFragment", " <Token> " + (TextUtils.isEmpty(token) ? "empty" : "***"));
        Log.d("pageOneFragment", " <tokenTime> " + tokenTime);
        Log.d("pageOneFragment", " <tokenTimeNew_B> 是否超过3.5小时 " + TokenTimeUtils.isOverHours(tokenTime, 3.5));
        Log.d("pageOneFragment", " <tokenTimeNew_B> 是否超过4小时 " + TokenTimeUtils.isOverHours(tokenTime, 4.0));
        if (BaseApplication.instance.getUserInfo().isGuest()) {
            AppConfigStore.setToken(null);
            AppConfigStore.setTokenTime(-1);
            Log.d("pageOneFragment", " <Token> 游客状态，不提供Token ");
            WebStorage.getInstance().deleteAllData();
        } else if (!TextUtils.isEmpty(token) && tokenTime != -1) {
            if (TokenTimeUtils.isOverHours(tokenTime, 3.5)) {
                if (TokenTimeUtils.isOverHours(tokenTime, 4.0)) {
                    Log.e("pageOneFragment", " <重新获取Token> ");
                    EventBusHelper.getDefault().post(new TokenRefreshEvent());
                } else {
                    Log.e("pageOneFragment", " <置换Token> ");
                    EventBusHelper.getDefault().post(new ReplaceTokenEvent(token));
                }
            } else {
                Log.v("pageOneFragment", " <Token有效> ");
            }
            Log.v("pageOneFragment", " <Token> " + (TextUtils.isEmpty(token) ? "empty" : "***"));
            Log.v("pageOneFragment", " <Token_Time> " + tokenTime);
            Log.v("pageOneFragment", " <Token_Status> " + AppConfigStore.getTokenStatus());
            if (AppConfigStore.getTokenStatus() == 1) {
                // Writes the token into the page that was shown before the load began, if it has
                // the same origin.
                if (isPageOrigin(shownUrl)) {
                    webView.loadUrl("javascript:localStorage.setItem('token', '"+ token +"');");
                    webView.loadUrl("javascript:localStorage.setItem('token_time', '"+ tokenTime +"');");
                    webView.loadUrl("javascript:sessionStorage.setItem('token', '"+ token +"');");
                    webView.loadUrl("javascript:sessionStorage.setItem('token_time', '"+ tokenTime +"');");
                }
                // Same as in syncToken: it replaces the error-logging client and writes the
                // captured token after each same-origin page finishes.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        if (!isPageOrigin(url)) {
                            return;
                        }
                        String strToken = "window.localStorage.setItem('token','" + token + "');";
                        String strTokenTime = "window.localStorage.setItem('token_time','" + tokenTime + "');";
                        String strUrl = "javascript:(funcation({ var localStorage = window.localStorage;localStorage.setItem('token','" + token + "')localStorage.setItem('token_time','" + tokenTime + "')}))()";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            view.evaluateJavascript(strToken + strTokenTime, null);
                        } else {
                            view.loadUrl(strUrl);
                            view.reload();
                        }
                    }
                });
            }
        }
    }

    /**
     * The order matters: helper setup, clients, then loadPage, which may swap the client for its
     * token-writing one, then the bridge under the name DorneVikInterface.
     */
    private void initWebView(View v) {
        webView = v.findViewById(R.id.home_webview);
        WebViewHelper.setup(webView);
        WebViewHelper.configure(webView);
        webView.setWebChromeClient(new WebChromeClient());
        // Only logs load errors; loadPage replaces this client when the token status is 1.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.e("webView", " <onReceivedError> " + error);
            }
        });
        loadPage(pageUrl);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        //----------Js-Bridge部分----------
        webView.addJavascriptInterface(new WebAppJsBridge(){
            @JavascriptInterface
            @Override
            public void buyEssayMarkingVip(String data) {
                // data must be a JSON object with series_id, series_identifier, company_id and
                // company_idf, which become buyVip's cid, identity, mid and cpCode.
                super.buyEssayMarkingVip(data);
                Log.e("作文批改", " <Params Error>: buyEssayMarkingVip. ");
                if (!data.isEmpty()) {
                    JsonObjectWrapper json = JsonParser.parse(data);
                    int cid = json.getInt("series_id");
                    String identity = json.getString("series_identifier");
                    int mid = json.getInt("company_id");
                    String cpCode = json.getString("company_idf");
                    buyVip(cid, identity, mid, cpCode);
                } else {
                    Log.e("作文批改", " <Params Error>: Data is empty. ");
                }
            }

            /**
             * 购买系列
             */
            @JavascriptInterface
            @Override
            public void buyWisdomVip(String data) {
                // Uses the same field mapping and purchase path as buyEssayMarkingVip; only the
                // log text differs.
                super.buyWisdomVip(data);
                Log.v("pageOneFragment"," ==================<buyWisdomVip> =================");
                if (!data.isEmpty()) {
                    JsonObjectWrapper json = JsonParser.parse(data);
                    int cid = json.getInt("series_id");
                    String identity = json.getString("series_identifier");
                    int mid = json.getInt("company_id");
                    String cpCode = json.getString("company_idf");
                    buyVip(cid, identity, mid, cpCode);
                } else {
                    Log.e("pageOneFragment", " <Params Error> 个人中心 --->: Data is empty. ");
                }
            }

            /**
             * 关闭网页
             */
            @JavascriptInterface
            public void closeWebPage() {
                Log.v("pageOneFragment", " ==================<closeWebPage> =================");
                // WebView may only be touched on the UI thread: it goes back one history entry,
                // then tells the host.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.goBack();
                        webAppActivity.onWebPageClosed();
                    }
                });
            }

            @JavascriptInterface
            public void login() {
                Log.v("pageOneFragment", " ==================<login> =================");
                // Both lookups only log the fragments in the child and parent managers.
                containsSettingFragment(getChildFragmentManager());
                Log.v("pageOneFragment", " ==================<getFragmentManager> =================");
                containsSettingFragment(getParentFragmentManager());
                try {
                    // The login screen lives in this fragment's child manager, which is also where
                    // loginSucess closes it; failures are only logged.
                    LoginFragment.showLogin(getChildFragmentManager(), false);
                } catch (Exception e) {
                    Log.e("pageOneFragment", " <login error> " + e);
                }
            }

            @JavascriptInterface
            public void openWebView(String url) {
                Log.v("pageOneFragment", " ==================<openWebView> =================" + url);
                // Only same-origin URLs are opened; any other URL is ignored without a log. The
                // host is notified before loadPage reruns the token steps for the new page.
                if (!TextUtils.isEmpty(url) && isPageOrigin(url)) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webAppActivity.onOpenWebView();
                            loadPage(url);
                        }
                    });
                }
            }

            @JavascriptInterface
            @Override
            public void selectedTabbar(String data) {
                super.selectedTabbar(data);
                Log.v("pageOneFragment", " ==================<selectedTabbar> =================" + data);
                try {
                    // data must be JSON whose url field has the page's origin. The raw data
                    // string, not the parsed object, is posted as JumpToPageEvent. A parse error
                    // or missing url ends in the catch and is only logged.
                    if (!TextUtils.isEmpty(data) && isPageOrigin(JsonParser.parse(data).getString("url"))) {
                        Log.d("pageOneFragment", " <selectedTabbar>  获取数据成功 ");
                        EventBusHelper.getDefault().post(new JumpToPageEvent(data));
                    } else {
                        Log.d("pageOneFragment", " <selectedTabbar> data为空");
                    }
                } catch (Exception e) {
                    Log.d("pageOneFragment", " <selectedTabbar> 异常" + e);
                }
            }
        }, "DorneVikInterface");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView together with the fragment.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If no view exists, onCreateView is called with no container, which inflates a new layout
        // and reassigns webView through initWebView.
        webView.onResume();
        if (this.getView() == null){
            onCreateView(this.getLayoutInflater(), null, null);
        }
    }

    //收到支付结果事件后回调网页的buyCallback
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkVipPayResultEvent(VipPayResultEvent event){
        // Delivery on MAIN is required because evaluateJavascript must run on the UI thread.
        // Success sends (true, 0, popupId); failure sends (false, 0, 0). popupId is -1 if no popup
        // has been shown since the class was loaded.
        try {
            if (event.success) {
                //支付成功
                Log.e("pageoneFragment", "<checkVipPayResultEvent> 支付成功");
                String code = " javascript:buyCallback(true,0," + popupId + ")";
                webView.evaluateJavascript(code, s -> onPaySuccessCallback(s));
            } else {
                //支付失败
                Log.e("pageoneFragment", "<checkVipPayResultEvent> 支付失败");
                String code = "javascript:buyCallback(false,0,0)";
                webView.evaluateJavascript(code, s -> onPayFailCallback(s));
            }
        } catch (Exception e) {
            //捕捉异常情况
            Log.e("pageoneFragment", "<checkVipPayResultEvent> PayResult Error" + e);
        }
    }

    /**
     * 登录成功后通知网页并同步Token
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loginSucess(LoginSuccessEvent event){
        // Only success events act: the login is closed, then loginCallback is called, then
        // syncToken writes the token into the current page and future ones.
        if (event.success) {
            try {
                LoginFragment.closeLogin(getChildFragmentManager());
                containsSettingFragment(getChildFragmentManager());
            } catch (Exception e) {
                Log.e("pageOneFragment", " <loginSucess_Error> " + e);
            }
            Log.v("pageOneFragment", " <loginSucess> Send  loginCallback() To Web.");
            webView.evaluateJavascript("javascript:loginCallback()", s -> onLoginCallback(s));
            syncToken();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A context that does not implement WebAppCallback throws ClassCastException, which is
            // swallowed, leaving the field null.
            webAppActivity = (WebAppCallback) context;
        } catch (Exception e) { }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy, so events reach this instance only between those
        // two calls.
        EventBusHelper.getDefault().register(this);
        Bundle bundle = getArguments();
        // pageUrl is null when no arguments were set, and every origin check then fails.
        pageUrl = bundle != null ? bundle.getString("PAGE_URL"): null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_webapp_home,container,false);
        super.onCreateView(inflater, container, savedInstanceState);
        // WebView debugging is process-wide and is enabled only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((requireContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Wires the WebView and starts loading pageUrl before the view is returned.
        initWebView(v);
        Log.v("pageFragment", " < onCreateView > ");
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys the WebView before unregistering from the bus.
        webView.destroy();
        EventBusHelper.getDefault().unregister(this);
    }
}
