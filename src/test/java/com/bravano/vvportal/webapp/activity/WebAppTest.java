/*
 * Robolectric tests that drive the main web-app activity against a local BackendServer listening
 * on the backend_url port. Each test starts the activity, then acts on it through tab clicks, the
 * page's JavaScript interface reached by reflection, event-bus posts and local broadcasts. It then
 * checks the URLs loaded, the JavaScript evaluated, the stored token and the fragments shown. The
 * class registers itself on the event bus and records jump and token events in posted. Backend
 * calls finish on a background thread, so waitFor polls until their answers land.
 */
package com.bravano.vvportal.webapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.personal.PersonalFragment;
import com.tongjidx.aJs7UK4.R;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.dornevik.DorneVikFragment;
import backend.BackendServer;
import billing.BillingService;
import broadcast.BroadcastRegistry;
import bus.EventBusHelper;
import config.AppConfigStore;
import event.BottomBarControlEvent;
import event.JumpToPageEvent;
import event.ReplaceTokenEvent;
import event.TokenRefreshEvent;
import network.BackendClient;
import pay.PayFragment;

@RunWith(RobolectricTestRunner.class)
public class WebAppTest {
    /**
     * The series sent when buying; buyingAVipSeriesShowsThePayPopup expects the popup titled from
     * its identifier, "VIP s7".
     */
    private static final String SERIES = "{\"series_id\":7,\"series_identifier\":\"s7\",\"company_id\":1,\"company_idf\":\"c1\"}";
    private ActivityController<webAppMianActivity> controller;
    private webAppMianActivity activity;
    /**
     * Events are stored in the order received, and tests index into it, so that order matters.
     */
    private final List<Object> posted = new ArrayList<>();

    @Subscribe
    public void onJump(JumpToPageEvent event) {
        posted.add(event);
    }

    @Subscribe
    public void onReplace(ReplaceTokenEvent event) {
        posted.add(event);
    }

    @Subscribe
    public void onRefresh(TokenRefreshEvent event) {
        posted.add(event);
    }

    @Before
    public void setUp() throws Exception {
        // The port is parsed from the same backend_url resource the client uses, so the app's
        // requests reach this server.
        BackendServer.start(Uri.parse(BaseApplication.instance.getString(R.string.backend_url)).getPort());
        // Needed for the @Subscribe methods above; tearDown unregisters, so one test's events
        // never reach the next.
        EventBusHelper.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBusHelper.getDefault().unregister(this);
        // Resets billing to answer "not paid", so a test that switched it to true doesn't leak
        // into others.
        BillingService.answerPaidForTest(false);
        // Null when a test never started the activity, or destroyed it itself, as
        // pageFollowsItsLifecycle does.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private webAppMianActivity start() {
        // setup runs the activity through create, start and resume until it is visible, so the
        // first page is already in place.
        controller = Robolectric.buildActivity(webAppMianActivity.class).setup();
        return activity = controller.get();
    }

    private DorneVikFragment page() {
        // The web page fragment lives in the fragment_vp container.
        return (DorneVikFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_vp);
    }

    private WebView webView() {
        // The page fragment's root view is its WebView.
        return (WebView) page().getView();
    }

    private Object bridge(String method, String... data) throws Exception {
        Object bridge = shadowOf(webView()).getJavascriptInterface("DorneVikInterface");
        // With no data a zero-argument method is looked up, otherwise one taking a String; for
        // example, bridge("login") finds login() and bridge("selectedTabbar", "") finds
        // selectedTabbar(String).
        Method call = bridge.getClass().getMethod(method, data.length == 0 ? new Class[0] : new Class[]{String.class});
        // Lets the call go through even when the bridge's class is not public.
        call.setAccessible(true);
        Object result = call.invoke(bridge, (Object[]) data);
        // Runs any work the bridge posted to the main thread before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds, idling the main looper each round so
        // backend answers get delivered.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A timeout fails the test here, rather than leaving later asserts to fail less clearly.
        assertTrue(done.getAsBoolean());
    }

    /** Posts {key: value} to the backend through the app's client and waits for the answer. */
    private static JSONObject call(String path, String key, String value) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        BackendClient.post(path, new JSONObject(Collections.singletonMap(key, value)))
                .subscribe(a -> answer.set(a.second));
        waitFor(() -> answer.get() != null);
        return new JSONObject(answer.get());
    }

    /** Signs a user in at the backend and stores the user, as the login screen does. */
    private static String signIn(String name) throws Exception {
        String userId = call("/login", "name", name).getString("user_id");
        BaseApplication.instance.setUserId(userId);
        return userId;
    }

    private static void storeToken(String token, double hoursOld) {
        AppConfigStore.setToken(token);
        // Back-dates the token; for example, hoursOld 3.6 stores the current time in seconds minus
        // 12960.
        AppConfigStore.setTokenTime((int) (System.currentTimeMillis() / 1000 - hoursOld * 3600));
        // Status 1 matches what the activity's own storeToken writes.
        AppConfigStore.setTokenStatus(1);
    }

    private void assertSelected(int tabId) {
        for (int id : new int[]{R.id.btn_one, R.id.btn_two, R.id.btn_three, R.id.btn_four, R.id.btn_five}) {
            // All five tabs are checked, so exactly one may be selected.
            assertEquals(id == tabId, activity.findViewById(id).isSelected());
        }
    }

    @Test
    public void startShowsTabOneWithTheFirstConfigUrl() {
        start();
        assertEquals(5, activity.bottomBar.getChildCount());
        assertSelected(R.id.btn_one);
        // Tab one loads the first URL of the shipped bottom bar config.
        assertEquals("https://webapp.example.com/home", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void tabsShowTheirPagesAndTabFiveThePersonalPage() {
        start();
        // URL endings expected from the shipped config for tabs two to four.
        String[] urls = {"category", "shelf", "discover"};
        int[] tabs = {R.id.btn_two, R.id.btn_three, R.id.btn_four};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertSelected(tabs[i]);
            assertEquals("https://webapp.example.com/" + urls[i], shadowOf(webView()).getLastLoadedUrl());
        }
        // Clicking tab two and then tab four again must still end on the discover URL.
        for (int tab : new int[]{R.id.btn_two, R.id.btn_four}) {
            activity.findViewById(tab).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("https://webapp.example.com/discover", shadowOf(webView()).getLastLoadedUrl());
        activity.findViewById(R.id.btn_five).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSelected(R.id.btn_five);
        // Tab five swaps in the personal page under the tag webViewFragment instead of a web page.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("webViewFragment") instanceof PersonalFragment);
    }

    @Test
    public void barControlEventsAndCallbacks() {
        start();
        View content = activity.findViewById(R.id.fragment_vp);
        int full = activity.getResources().getDimensionPixelSize(R.dimen.webapp_bar_full);
        int visible = activity.getResources().getDimensionPixelSize(R.dimen.webapp_bar_vis);
        // Hidden with full screen gives GONE and the webapp_bar_full margin; shown gives VISIBLE
        // and the webapp_bar_vis margin; hidden without full screen gives INVISIBLE.
        EventBusHelper.getDefault().post(new BottomBarControlEvent(false, true));
        assertEquals(View.GONE, activity.bottomBar.getVisibility());
        assertEquals(full, ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).bottomMargin);
        EventBusHelper.getDefault().post(new BottomBarControlEvent(true, true));
        assertEquals(View.VISIBLE, activity.bottomBar.getVisibility());
        assertEquals(visible, ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).bottomMargin);
        EventBusHelper.getDefault().post(new BottomBarControlEvent(false, false));
        assertEquals(View.INVISIBLE, activity.bottomBar.getVisibility());
        // The callback methods toggle the bar directly as well.
        activity.showFullScreenLayout();
        assertEquals(View.GONE, activity.bottomBar.getVisibility());
        activity.showBottomBarAgain();
        assertEquals(View.VISIBLE, activity.bottomBar.getVisibility());
    }

    @Test
    public void pageSelectsTheMappedTabWithItsUrl() throws Exception {
        start();
        // Tab 2 maps to btn_three and loads the URL given with it.
        bridge("selectedTabbar", "{\"tab\":2,\"url\":\"https://webapp.example.com/jump\"}");
        assertSelected(R.id.btn_three);
        assertEquals("https://webapp.example.com/jump", shadowOf(webView()).getLastLoadedUrl());
        // A URL of another origin is refused, and the tab stays unchanged as well.
        bridge("selectedTabbar", "{\"tab\":1,\"url\":\"https://elsewhere.example.org/\"}");
        assertSelected(R.id.btn_three);
        assertEquals("https://webapp.example.com/jump", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void emptyOrUnmappedRequestsChangeNothing() throws Exception {
        start();
        DorneVikFragment first = page();
        // Empty data leads to no posted event and no pay screen.
        bridge("selectedTabbar", "");
        bridge("buyWisdomVip", "");
        bridge("openWebView", "");
        assertTrue(posted.isEmpty());
        // Tab 4 posted straight on the bus leaves the same page, the bar visible and the
        // full-screen container empty.
        EventBusHelper.getDefault().post(new JumpToPageEvent("{\"tab\":4,\"url\":\"https://webapp.example.com/x\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, page());
        assertEquals(View.VISIBLE, activity.bottomBar.getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container_fullscreen_pertsonal));
    }

    @Test
    public void tokenGoesIntoPagesOfTheSameOrigin() throws Exception {
        signIn("ann");
        // A token one hour old is new enough that nothing is swapped at start.
        storeToken("tok1", 1);
        start();
        int time = AppConfigStore.getTokenTime();
        // Finishing a same-origin page writes the token and its time into localStorage.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "https://webapp.example.com/home");
        assertEquals("window.localStorage.setItem('token','tok1');window.localStorage.setItem('token_time','" + time + "');",
                shadowOf(webView()).getLastEvaluatedJavascript());
        bridge("openWebView", "https://webapp.example.com/detail");
        // Opening a same-origin page writes the token time into sessionStorage through a
        // javascript: URL.
        assertEquals("javascript:sessionStorage.setItem('token_time', '" + time + "');", shadowOf(webView()).getLastLoadedUrl());
        // a link in the page leads to another origin; nothing is written into that page
        webView().loadUrl("https://elsewhere.example.org/");
        // Once the WebView has left the origin, a same-origin page opens without the script, and a
        // foreign one does not open at all.
        bridge("openWebView", "https://webapp.example.com/detail");
        assertEquals("https://webapp.example.com/detail", shadowOf(webView()).getLastLoadedUrl());
        bridge("openWebView", "https://elsewhere.example.org/other");
        assertEquals("https://webapp.example.com/detail", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void guestTokenIsCleared() {
        // A stored token with no signed-in user is wiped at start, so the time reads -1 and
        // nothing is injected.
        storeToken("tok1", 1);
        start();
        assertNull(AppConfigStore.getToken());
        assertEquals(-1, AppConfigStore.getTokenTime());
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "https://webapp.example.com/home");
        assertNull(shadowOf(webView()).getLastEvaluatedJavascript());
        assertEquals("https://webapp.example.com/home", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void oldTokensAreSwappedOrFetchedAnew() throws Exception {
        // A token the backend really issued, so that the swap can succeed.
        String issued = call("/token", "user_id", signIn("bob")).getString("token");
        // At 3.6 hours old, start posts ReplaceTokenEvent, and the swapped token's time is within
        // 3.5 hours.
        storeToken(issued, 3.6);
        start();
        assertTrue(posted.get(0) instanceof ReplaceTokenEvent);
        waitFor(() -> !issued.equals(AppConfigStore.getToken()));
        assertFalse(webevent.TokenTimeUtils.isOverHours(AppConfigStore.getTokenTime(), 3.5));

        // At 4.1 hours old, a tab click posts TokenRefreshEvent instead, and a new token is
        // fetched.
        storeToken("old", 4.1);
        activity.findViewById(R.id.btn_two).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(posted.get(1) instanceof TokenRefreshEvent);
        waitFor(() -> !"old".equals(AppConfigStore.getToken()));

        // At 3.4 hours old, a tab click posts nothing, so posted still holds two events.
        storeToken("fresh", 3.4);
        activity.findViewById(R.id.btn_three).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, posted.size());
    }

    @Test
    public void refusedTokenSwapIsReportedAndKeepsTheToken() throws Exception {
        signIn("cid");
        // The backend refuses to swap a token it never issued, answering 403.
        storeToken("never-issued", 3.6);
        start();
        waitFor(() -> !ShadowLog.getLogsForTag("CrashReporter").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("CrashReporter").get(0).msg.contains("HTTP 403"));
        // The error path returns before anything is written, so the old token stays.
        assertEquals("never-issued", AppConfigStore.getToken());
    }

    @Test
    public void broadcastsFetchTheToken() throws Exception {
        signIn("dan");
        start();
        // Each of the two broadcasts triggers a token fetch; clearing the token in between proves
        // the second one does too.
        BroadcastRegistry.send(new Intent("app_get_app_info_successWebApp"));
        waitFor(() -> AppConfigStore.getToken() != null);
        AppConfigStore.setToken(null);
        BroadcastRegistry.send(new Intent("global_login_notify"));
        waitFor(() -> AppConfigStore.getToken() != null);
    }

    private PayFragment buy() throws Exception {
        bridge("buyWisdomVip", SERIES);
        // The pay screen appears only after the /vip/pay answer arrives, so this waits for it.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container_fullscreen_pertsonal) != null);
        return (PayFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_fullscreen_pertsonal);
    }

    @Test
    public void buyingAVipSeriesShowsThePayPopup() throws Exception {
        start();
        PayFragment pay = buy();
        assertEquals("VIP s7", ((TextView) pay.getView().findViewById(R.id.pay_text)).getText().toString());
    }

    @Test
    public void refusedPurchaseIsReportedWithoutPayScreen() throws Exception {
        start();
        // An unknown series identifier gets a 400 from the backend, which is logged and shows no
        // pay screen.
        bridge("buyEssayMarkingVip", "{\"series_identifier\":\"none\"}");
        waitFor(() -> !ShadowLog.getLogsForTag("CrashReporter").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("CrashReporter").get(0).msg.contains("HTTP 400"));
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container_fullscreen_pertsonal));
    }

    @Test
    public void payResultCallsThePageBack() throws Exception {
        start();
        // Billing answers "not paid" by default, so the page is called back with false and zeros,
        // and the pay screen closes.
        buy().getView().findViewById(R.id.pay_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:buyCallback(false,0,0)", shadowOf(webView()).getLastEvaluatedJavascript());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container_fullscreen_pertsonal));

        BillingService.answerPaidForTest(true);
        PayFragment pay = buy();
        pay.getView().findViewById(R.id.pay_button).performClick();
        // Expects the exact string the page receives, including the popup id from the pay screen's
        // arguments.
        assertEquals(" javascript:buyCallback(true,0," + pay.requireArguments().getInt("POPUP_ID") + ")",
                shadowOf(webView()).getLastEvaluatedJavascript());
    }

    @Test
    public void openingAndClosingAPage() throws Exception {
        start();
        // Opening a page hides the bar; closing it shows the bar again and goes back once when the
        // WebView can go back.
        bridge("openWebView", "https://webapp.example.com/detail");
        assertEquals(View.GONE, activity.bottomBar.getVisibility());
        assertEquals("https://webapp.example.com/detail", shadowOf(webView()).getLastLoadedUrl());
        shadowOf(webView()).setCanGoBack(true);
        bridge("closeWebPage");
        assertEquals(View.VISIBLE, activity.bottomBar.getVisibility());
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
    }

    @Test
    public void loginShowsTheScreenAndSigningInSyncsTheToken() throws Exception {
        start();
        // The login dialog opens in the page's child fragment manager.
        bridge("login");
        Fragment login = page().getChildFragmentManager().findFragmentByTag("LoginFragment");
        View form = login.getView();
        // The name field is still empty here, and the backend refuses it with a 400 that appears
        // in the form.
        form.findViewById(R.id.login_button).performClick();
        waitFor(() -> ((TextView) form.findViewById(R.id.login_error)).length() > 0);
        assertTrue(((TextView) form.findViewById(R.id.login_error)).getText().toString().contains("HTTP 400"));

        ((EditText) form.findViewById(R.id.login_name)).setText("eve");
        // A valid name signs in, fetches a token, closes the dialog and calls loginCallback in the
        // page.
        form.findViewById(R.id.login_button).performClick();
        waitFor(() -> AppConfigStore.getToken() != null);
        assertFalse(BaseApplication.instance.getUserInfo().isGuest());
        assertNull(page().getChildFragmentManager().findFragmentByTag("LoginFragment"));
        assertEquals("javascript:loginCallback()", shadowOf(webView()).getLastEvaluatedJavascript());

        bridge("login");
        // Opens the dialog again and checks that removeLoginDialog leaves none in the page's child
        // manager.
        activity.removeLoginDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(page().getChildFragmentManager().findFragmentByTag("LoginFragment"));
    }

    @Test
    public void backKeyClosesTheFullScreenScreenInsteadOfFinishing() {
        start();
        // commitNow adds the screen at once, so the first back press finds it and removes it.
        activity.getSupportFragmentManager().beginTransaction().add(activity.getContainerId(), new Fragment()).commitNow();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container_fullscreen_pertsonal));
        // With the container empty, back moves the task to the background instead of finishing.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void savedShelfPositionComesBack() {
        Bundle saved = new Bundle();
        // The shelf page saved under this key comes back out when state is saved again.
        saved.putInt("VVP_SHELF_CUR_PAGE", 3);
        controller = Robolectric.buildActivity(webAppMianActivity.class).setup(saved);
        Bundle out = new Bundle();
        controller.saveInstanceState(out);
        assertEquals(3, out.getInt("VVP_SHELF_CUR_PAGE"));
    }

    @Test
    public void pageFollowsItsLifecycle() {
        start();
        DorneVikFragment page = page();
        WebView webView = webView();
        // Pause and resume reach the WebView, and the page stays registered on the bus while it is
        // alive.
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        assertTrue(EventBusHelper.getDefault().isRegistered(page));
        controller.pause().stop().destroy();
        // Cleared so that tearDown does not destroy the activity a second time.
        controller = null;
        assertFalse(EventBusHelper.getDefault().isRegistered(page));
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void configBrokenPartWayKeepsTheTabsBeforeTheFault() {
        // A stored config whose second entry is empty; tab one still loads its URL "a".
        AppConfigStore.setBottomBarJson("{\"values\":[{\"nameValuePairs\":{\"page_id\":1,\"page_name\":\"A\","
                + "\"page_show_type\":1,\"url\":\"https://webapp.example.com/a\"}},{\"nameValuePairs\":{}}]}");
        start();
        assertEquals("https://webapp.example.com/a", shadowOf(webView()).getLastLoadedUrl());
        activity.findViewById(R.id.btn_two).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tab two, built from the empty entry, loads no URL, yet a page fragment is still present.
        assertNull(shadowOf(webView()).getLastLoadedUrl());
        assertNotNull(page());
    }
}
