/*
 * Startup in onCreate runs in a fixed order: views are bound, the event bus and broadcast receiver
 * are registered, then a simulated click on the first tab shows its page. Every tab click and
 * every JumpToPageEvent ends in showPageFragment or showPersonalFragment, which swap fragments
 * inside the single fragment_vp container. The tab URLs are reparsed from the stored bottom-bar
 * JSON on each click. Layout events switch between three bottom-bar states by changing the bar's
 * visibility and the container's bottom margin. Token work goes to the inherited fetchUserToken
 * and replaceUserToken, triggered by events and by two broadcast actions, and onDestroy undoes
 * both registrations.
 */
package com.bravano.vvportal.webapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.fragment.BookshelfFragment;
import com.bravano.vvportal.fragment.HomeFragment;
import com.bravano.vvportal.fragment.CategoryFragment;
import com.bravano.vvportal.login.LoginFragment;
import com.bravano.vvportal.personal.PersonalFragment;
import com.bravano.vvportal.webapp.view.webAppBottomBar;

import java.util.ArrayList;
import java.util.List;

import app.dornevik.DorneVikFragment;

import order.OrderResult;

import broadcast.BroadcastRegistry;
import broadcast.BroadcastUtil;
import bus.EventBusHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import event.BottomBarControlEvent;
import event.JumpToPageEvent;
import event.ReplaceTokenEvent;
import event.TokenRefreshEvent;

import pay.PayType;

import config.AppConfigStore;

import json.JsonObjectWrapper;
import json.JsonParser;

/**
 * Hosts the bottom bar and one fragment container. Tabs one to four each show a DorneVikFragment
 * built from a URL, tab five shows a PersonalFragment. Bottom bar visibility, token refresh and
 * page jumps arrive as events and broadcasts.
 */
public class webAppMianActivity extends BaseWebAppActivity
        implements webAppBottomBar.BottomBarClickListener, WebAppCallback {

    /**
     * Reloaded from the "webViewFragment" tag on each call to showPageFragment or
     * showPersonalFragment, so it is null whenever no personal page has been added yet.
     */
    private PersonalFragment personalFragment;
    /**
     * Filled by initFragments, which appends five entries on each call, with separate
     * PersonalFragment instances in the fourth and fifth slots.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    /**
     * Carried across recreation: onSaveInstanceState saves it under "VVP_SHELF_CUR_PAGE" and
     * restoreShelfPage reads it back, so it stays at its default 0 on a first launch.
     */
    private int shelfPagePosition;
    /**
     * The last DorneVikFragment created by showPageFragment. It stays null until a tab page has
     * been shown, and removeLoginDialog handles that case by falling back to the activity's
     * fragment manager.
     */
    private DorneVikFragment currentPageFragment;
    private AppEventReceiver appReceiver;

    /**
     * Assigned by ButterKnife.bind in onCreate, so it can't be used before that call;
     * setupBottomBar and all the layout methods depend on it.
     */
    @BindView(com.tongjidx.aJs7UK4.R.id.bottomBar)
    public webAppBottomBar bottomBar;

    /**
     * Also bound in onCreate, though the layout methods look the same container up again with
     * findViewById instead of using this field.
     */
    @BindView(com.tongjidx.aJs7UK4.R.id.fragment_vp)
    FrameLayout fragmentView;

    private void initEmpty() {
    }

    /**
     * Positions are 1-based and index the parsed tab list in JSON order, not by page_id, so
     * position 2 returns the url of the second entry. A position above the list size gives null. A
     * position of 0 or less throws inside the try and is logged, which also gives null. An empty
     * or unreadable config gives null as well.
     */
    private String getPageUrl(int pagePosition) {
        String pageUrl = null;
        List<webAppBottomBar.PageTab> pageTabList = parseBottomBarPages();
        if (!pageTabList.isEmpty()) {
            try {
                int listSize = pageTabList.size();
                Log.d("webAppMianActivity", "List size== " + listSize);
                Log.d("webAppMianActivity", "position== " + pagePosition);
                // Example: with three tabs configured, pagePosition 4 fails this test, and the
                // null result is passed on to DorneVikFragment.newInstance.
                if (pagePosition <= listSize) {
                    pageUrl = pageTabList.get(pagePosition - 1).url;
                }
                Log.v("webAppMianActivity", "getPageUrl: " + pageUrl);
            } catch (Exception e) {
                Log.e("webAppMianActivity", " <getPageUrl Error> " + e);
            }
        }
        return pageUrl;
    }

    /**
     * GONE removes the bar from layout, and the container gets the webapp_bar_full bottom margin;
     * showBottomBar reverses this with the webapp_bar_vis margin.
     */
    private void setFullScreenLayout() {
        bottomBar.setVisibility(View.GONE);
        FrameLayout fragmentLayout = this.findViewById(com.tongjidx.aJs7UK4.R.id.fragment_vp);
        // The cast requires the container's parent to give it margin-capable layout params;
        // otherwise a ClassCastException reaches the caller.
        ViewGroup.MarginLayoutParams fragmentLayoutLayoutParams = (ViewGroup.MarginLayoutParams) fragmentLayout.getLayoutParams();
        fragmentLayoutLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        fragmentLayoutLayoutParams.bottomMargin = this.getResources().getDimensionPixelSize(com.tongjidx.aJs7UK4.R.dimen.webapp_bar_full);
        fragmentLayout.setLayoutParams(fragmentLayoutLayoutParams);
    }

    /**
     * Every known flag ends with currentPageFragment pointing at a new DorneVikFragment for
     * pageUrl. A fragment already found under the tag is not reused. removeLoginDialog relies on
     * this field.
     */
    private void showPageFragment(String pageUrl, String fragmentFlag) {
        // A null fragmentFlag, which jumpToElsePage passes for an unmatched tab, makes the string
        // switch throw. The catch below logs it, so no fragment changes and the page-state calls
        // are skipped.
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Only showPersonalFragment adds a fragment under this tag here, which keeps the
            // PersonalFragment cast valid.
            personalFragment = (PersonalFragment) fragmentManager.findFragmentByTag("webViewFragment");
            switch (fragmentFlag) {
                case "PAGE_FLAG_ONE":
                    // The first visit adds a tagged fragment and records it on the back stack.
                    // Later visits replace the container's contents with a fresh untagged
                    // fragment, which this tag lookup will never return.
                    if ((currentPageFragment = (DorneVikFragment) fragmentManager.findFragmentByTag("PAGE_FLAG_ONE")) == null) {
                        Log.e("webAppMainAc", " <创建Fragment> " + fragmentFlag);
                        currentPageFragment = DorneVikFragment.newInstance(pageUrl);
                        fragmentTransaction.add(com.tongjidx.aJs7UK4.R.id.fragment_vp, currentPageFragment, "PAGE_FLAG_ONE")
                                .addToBackStack("PAGE_FLAG_ONE")
                                .show(currentPageFragment);
                    } else
                        fragmentTransaction.replace(com.tongjidx.aJs7UK4.R.id.fragment_vp, currentPageFragment = DorneVikFragment.newInstance(pageUrl));
                    fragmentTransaction.commit();
                    break;
                case "PAGE_FLAG_TWO":
                    if ((currentPageFragment = (DorneVikFragment) fragmentManager.findFragmentByTag("PAGE_FLAG_TWO")) == null) {
                        Log.e("webAppMainAc", " <创建Fragment> " + fragmentFlag);
                        currentPageFragment = DorneVikFragment.newInstance(pageUrl);
                        fragmentTransaction.add(com.tongjidx.aJs7UK4.R.id.fragment_vp, currentPageFragment, "PAGE_FLAG_TWO")
                                .addToBackStack("PAGE_FLAG_TWO")
                                .show(currentPageFragment);
                    } else {
                        fragmentTransaction.replace(com.tongjidx.aJs7UK4.R.id.fragment_vp, currentPageFragment = DorneVikFragment.newInstance(pageUrl));
                    }
                    fragmentTransaction.commit();
                    break;
                case "PAGE_FLAG_THREE":
                    if ((currentPageFragment = (DorneVikFragment) fragmentManager.findFragmentByTag("PAGE_FLAG_THREE")) != null) {
                        // Unlike the other branches, this replace uses commitAllowingStateLoss, so
                        // it does not throw when it runs after the activity's state has been
                        // saved.
                        fragmentTransaction.replace(com.tongjidx.aJs7UK4.R.id.fragment_vp, currentPageFragment = DorneVikFragment.newInstance(pageUrl)).commitAllowingStateLoss();
                    } else {
                        Log.e("webAppMainAc", " <创建Fragment> " + fragmentFlag);
                        currentPageFragment = DorneVikFragment.newInstance(pageUrl);
                        fragmentTransaction.add(com.tongjidx.aJs7UK4.R.id.fragment_vp, currentPageFragment, "PAGE_FLAG_THREE")
                                .addToBackStack("PAGE_FLAG_THREE")
                                .show(currentPageFragment)
                                .commit();
                    }
                    break;
                case "PAGE_FLAG_FOUR":
                    // This branch is taken when either a PAGE_FLAG_FOUR fragment or the
                    // "webViewFragment" personal page exists; the personal page is hidden if it exists.
                    if ((currentPageFragment = (DorneVikFragment) fragmentManager.findFragmentByTag("PAGE_FLAG_FOUR")) != null
                            || personalFragment != null) {
                        currentPageFragment = DorneVikFragment.newInstance(pageUrl);
                        if (personalFragment != null)
                            fragmentTransaction.hide(personalFragment);
                        // replace removes every fragment currently in the container, the hidden
                        // personal page included, and adds the new one without a tag.
                        fragmentTransaction.replace(com.tongjidx.aJs7UK4.R.id.fragment_vp, currentPageFragment)
                                .commit();
                    } else {
                        Log.e("webAppMainAc", " <创建Fragment> " + fragmentFlag);
                        currentPageFragment = DorneVikFragment.newInstance(pageUrl);
                        fragmentTransaction.add(com.tongjidx.aJs7UK4.R.id.fragment_vp, currentPageFragment, "PAGE_FLAG_FOUR")
                                .addToBackStack("PAGE_FLAG_FOUR")
                                .show(currentPageFragment)
                                .commit();
                    }
                    break;
            }
            Log.e("webAppMainAc", " <显示Fragemnt> " + fragmentFlag);
            // Runs for every non-null flag, including a string that matches no case, after that
            // flag's transaction has been committed.
            BroadcastUtil.clearPageState();
            BroadcastUtil.updatePageState(fragmentManager);
        } catch (Exception e) {
            Log.e("作文批改", "showCheckVipFragment Error： " + e);
        }
    }

    /**
     * Reads the JSON from AppConfigStore on every call, so each tab click parses it again. The
     * expected shape is an object whose "values" array holds objects with a "nameValuePairs"
     * object. That object contains page_id, page_name, page_show_type and, except for page_id 4,
     * url. A missing or mistyped key throws, and the catch then returns the tabs parsed before the
     * failing entry. An empty string returns an empty list.
     */
    private List<webAppBottomBar.PageTab> parseBottomBarPages() {
        List<webAppBottomBar.PageTab> pageTabList = new ArrayList<>();
        try {
            String tabResult = AppConfigStore.getBottomBarJson();
            Log.e("webAppBottomBar", "setViews: " + tabResult);
            if (!TextUtils.isEmpty(tabResult)) {
                Gson customGson = new Gson();
                JsonObject tabJsonObject = customGson.fromJson(tabResult, JsonObject.class);
                JsonArray tabJsonArray = tabJsonObject.getAsJsonArray("values");
                int tabsCount = tabJsonArray.size();

                Log.e("AppBar", " =================== ");
                for (int i = 0; i < tabsCount; i++) {
                    JsonObject dataJsonObject = tabJsonArray.get(i).getAsJsonObject();
                    JsonObject valuesJsonObjectMain = dataJsonObject.get("nameValuePairs").getAsJsonObject();
                    int pageID = valuesJsonObjectMain.get("page_id").getAsInt();
                    String pageName = valuesJsonObjectMain.get("page_name").getAsString();
                    int pageShowType = valuesJsonObjectMain.get("page_show_type").getAsInt();
                    // No url key is read for page_id 4, so that tab is stored with a null url.
                    // getPageUrl returns null for whatever position this entry occupies.
                    if (pageID == 4) {
                        Log.e("AppBar", "page_id= " + pageID + " pageName=" + pageName + " pageShowType=" + pageShowType);
                        pageTabList.add(new webAppBottomBar.PageTab(pageID, pageName, pageShowType, null));
                    } else {
                        String pageUrl = valuesJsonObjectMain.get("url").getAsString();
                        Log.e("AppBar", "page_id= " + pageID + " pageName=" + pageName + " pageShowType=" + pageShowType + " pageUrl=" + pageUrl);
                        pageTabList.add(new webAppBottomBar.PageTab(pageID, pageName, pageShowType, pageUrl));
                    }
                }
            }
            return pageTabList;
        } catch (Exception e) {
            Log.e("webAppBottomBar", "setViews error " + e);
        }
        return pageTabList;
    }

    /**
     * On a first launch savedInstanceState is null and the field keeps its default.
     */
    private void restoreShelfPage(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            shelfPagePosition = savedInstanceState.getInt("VVP_SHELF_CUR_PAGE");
        }
    }

    /**
     * Only setupBottomBar calls this; a second call would leave ten entries.
     */
    private void initFragments() {
        fragments.add(HomeFragment.newInstance());
        fragments.add(CategoryFragment.newInstance());
        fragments.add(BookshelfFragment.newInstance());
        fragments.add(PersonalFragment.newInstance());
        fragments.add(PersonalFragment.newInstance());
    }

    /**
     * The listener is set before the simulated btn_one click, which selects tab one and shows its
     * page when the activity starts.
     */
    private void setupBottomBar() {
        initFragments();
        bottomBar.setOnBottomBarClickListener(this);
        onBottomBarClick(com.tongjidx.aJs7UK4.R.id.btn_one);
    }

    /**
     * Pairs with setFullScreenLayout: both keep the container at full height and differ only in
     * the bottom margin. Here the margin comes from webapp_bar_vis to leave room for the visible
     * bar.
     */
    private void showBottomBar() {
        //显示底部Bar
        bottomBar.setVisibility(View.VISIBLE);
        FrameLayout fragmentLayout = this.findViewById(com.tongjidx.aJs7UK4.R.id.fragment_vp);
        ViewGroup.MarginLayoutParams fragmentLayoutLayoutParams = (ViewGroup.MarginLayoutParams) fragmentLayout.getLayoutParams();
        fragmentLayoutLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        fragmentLayoutLayoutParams.bottomMargin = this.getResources().getDimensionPixelSize(com.tongjidx.aJs7UK4.R.dimen.webapp_bar_vis);
        fragmentLayout.setLayoutParams(fragmentLayoutLayoutParams);
    }

    /**
     * Both actions are handled in AppEventReceiver; the receiver stored here is the one onDestroy
     * unregisters.
     */
    private void registerAppReceiver() {
        // 广播监听
        appReceiver = new AppEventReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("app_get_app_info_successWebApp");
        intentFilter.addAction("global_login_notify");
        BroadcastRegistry.register(appReceiver, intentFilter);
    }

    /**
     * INVISIBLE keeps the bar's layout space and leaves the container margin unchanged, unlike the
     * GONE and margin change in setFullScreenLayout.
     */
    private void hideBottomBar(){
        bottomBar.setVisibility(View.INVISIBLE);
    }

    /**
     * The "webViewFragment" tag links this page to showPageFragment, which hides it when tab four
     * opens. The first call adds it with a back-stack entry; later calls replace the container's
     * contents with the same found instance.
     */
    private void showPersonalFragment() {//显示我的页面
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            personalFragment = (PersonalFragment) fragmentManager.findFragmentByTag("webViewFragment");
                if (personalFragment == null)
                    fragmentTransaction.add(com.tongjidx.aJs7UK4.R.id.fragment_vp, personalFragment = PersonalFragment.newInstance(), "webViewFragment")
                            .addToBackStack("webViewFragment")
                            .show(personalFragment)
                            .commit();
                else
                    fragmentTransaction.replace(com.tongjidx.aJs7UK4.R.id.fragment_vp, personalFragment)
                            .commit();
        } catch (Exception e) {
            Log.e("作文批改", "showCheckVipFragment Error： " + e);
        }
    }

    @Override
    public void onLoginSuccess() {

    }

    /**
     * Buttons one to four select their tab and show the URL from the config entry at the same
     * position. Button five goes to the personal page instead, and unknown ids do nothing.
     */
    @Override
    public void onBottomBarClick(int id) {
        String fragmentFlag;
        String pageUrl = null;
        Log.e("webAppMainActivity", " < BottomBarClick  Back! > " + id);
        switch (id) {
            case com.tongjidx.aJs7UK4.R.id.btn_one:
                bottomBar.selectTabOne();
                fragmentFlag = "PAGE_FLAG_ONE";
                Log.d("onBottomBarClick", " < Page One Click > ");
                pageUrl = getPageUrl(1);
                break;
            case com.tongjidx.aJs7UK4.R.id.btn_two:
                bottomBar.selectTabTwo();
                fragmentFlag = "PAGE_FLAG_TWO";
                pageUrl = getPageUrl(2);
                Log.d("onBottomBarClick", " < Page Two Click > ");
                break;
            case com.tongjidx.aJs7UK4.R.id.btn_three:
                bottomBar.selectTabThree();
                fragmentFlag = "PAGE_FLAG_THREE";
                pageUrl = getPageUrl(3);
                Log.d("onBottomBarClick", " < Page Three Click > ");
                break;
            case com.tongjidx.aJs7UK4.R.id.btn_four:
                bottomBar.selectTabFour();
                fragmentFlag = "PAGE_FLAG_FOUR";
                pageUrl = getPageUrl(4);
                Log.d("onBottomBarClick", " < Page Four Click > ");
                break;
            case com.tongjidx.aJs7UK4.R.id.btn_five:
                bottomBar.selectTabFive();
                Log.d("onBottomBarClick", " < Page Five Click > ");
                // Returns early because tab five has no URL or flag and never goes through
                // showPageFragment.
                showPersonalFragment();
                return;
            default:
                return;
        }
        showPageFragment(pageUrl, fragmentFlag);
    }

    @Override
    public void showBottomBarAgain() {
        showBottomBar();
    }

    @Override
    public void onPaySuccess() {

    }

    @Override
    public void onPayCancel() {

    }

    /**
     * show is checked before fullScreen, so an event with both true shows the bar. show false with
     * fullScreen true gives the full-screen layout, and both false hides the bar while keeping its
     * space.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bottomBarControl(BottomBarControlEvent event) {
        if (event.show) {
            showBottomBar();
        } else if (event.fullScreen) {
            setFullScreenLayout();
        }else {
            hideBottomBar();
        }
    }
    @Override
    public void showFullScreenLayout() {
        setFullScreenLayout();
    }

    @Override
    public void onLogout() {

    }

    /**
     * Because the subscription is sticky, a TokenRefreshEvent posted before this activity
     * registers is delivered during the register call in onCreate. That starts a token fetch
     * before the bottom bar is set up.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getUserToken(TokenRefreshEvent tokenRefreshEvent) {
        Log.e("webAppMain", " < 获取appInfo成功,开始获取用户Token > ！！！！！！！！");
        fetchUserToken();
    }

    /**
     * Expects pageInfo as JSON with an int "tab" and a string "url", and uses that url directly
     * instead of the bottom-bar config. Example: tab 2 selects tab three and shows the url under
     * PAGE_FLAG_THREE. Any other tab value leaves fragmentFlag null, which showPageFragment
     * catches and logs without changing the page or the bar selection.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void jumpToElsePage(JumpToPageEvent jumpToPageEvent) {
        if (!TextUtils.isEmpty(jumpToPageEvent.pageInfo)) {
            JsonObjectWrapper jsonObjectWrapper = JsonParser.parse(jumpToPageEvent.pageInfo);
            int pagePosition = jsonObjectWrapper.getInt("tab");
            String pageUrl = jsonObjectWrapper.getString("url");
            String fragmentFlag = null;
            Log.e("webAppMain", "<jumpToElsePage> pagePosition==" + pagePosition + " \npageUrl==" + pageUrl);
            // tab numbers sent by the page start at the second bottom bar tab
            switch (pagePosition) {
                case 1:
                    bottomBar.selectTabTwo();
                    fragmentFlag = "PAGE_FLAG_TWO";
                    break;
                case 2:
                    bottomBar.selectTabThree();
                    fragmentFlag = "PAGE_FLAG_THREE";
                    break;
                case 3:
                    bottomBar.selectTabFour();
                    fragmentFlag = "PAGE_FLAG_FOUR";
                    break;
            }
            Log.v("webAppMain", " ================================ ");
            Log.v("webAppMain", "<jumpToElsePage> TabPosition==" + fragmentFlag + " \npageUrl==" + pageUrl);
            Log.v("webAppMain", " ================================ ");
            showPageFragment(pageUrl, fragmentFlag);
        }
    }

    @Override
    public void showPayFragment(PayType payType, String payInfo) {
        Log.v("webAppMain", " ==================<showPayFragment> =================");
        super.showPayFragment(payType, payInfo);
    }

    @Override
    public void onOrderResult(OrderResult orderResult) {

    }

    /**
     * super.onBackPressed is not called, so the default back behaviour does not run here; what
     * happens is decided by the inherited handleBackKey.
     */
    @Override
    public void onBackPressed() {
        Log.e("webAppMain", "禁止物理返回按键");
        handleBackKey();
    }

    /**
     * setContentView must come before ButterKnife.bind, and bind must come before setupBottomBar,
     * which uses bottomBar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.tongjidx.aJs7UK4.R.layout.layout_webapp_base_view);
        ButterKnife.bind(this);
        restoreShelfPage(savedInstanceState);
        EventBusHelper.getDefault().register(this);
        initEmpty();
        registerAppReceiver();
        setupBottomBar();
    }

    /**
     * Undoes both registrations made in onCreate, so neither the broadcast registry nor the event
     * bus keeps delivering to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadcastRegistry.unregister(appReceiver);
        EventBusHelper.getDefault().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("VVP_SHELF_CUR_PAGE", shelfPagePosition);
    }

    /**
     * Points the inherited fragmentContainerId at the full-screen personal container instead of
     * fragment_vp.
     */
    @Override
    public void setFragmentContainerFullscreen() {
        this.fragmentContainerId = com.tongjidx.aJs7UK4.R.id.container_fullscreen_pertsonal;
    }

    /**
     * Always returns the full-screen container, whether or not setFragmentContainerFullscreen has
     * been called.
     */
    @Override
    public int getContainerId() {
        Log.e("webMainActivity", "<Fragment 第二布局容器 >");
        return com.tongjidx.aJs7UK4.R.id.container_fullscreen_pertsonal;
    }

    /**
     * A null or empty token is ignored, since TextUtils.isEmpty covers both.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void replaceToken(ReplaceTokenEvent event) {
        Log.e("webAppMain", " < 置换Tokne > ");
        if (!TextUtils.isEmpty(event.token)) {
            Log.i("webAppMain", " < 开始置换Tokne > ");
            replaceUserToken(event.token);
        }
    }

    /**
     * Looks for the login fragment in the current tab page's child manager first. If no tab page
     * exists yet, as when only tab five has been shown, currentPageFragment is null. The resulting
     * exception leads to removal from the activity's own manager instead.
     */
    @Override
    public void removeLoginDialog() {
        super.removeLoginDialog();
        Log.v("WabAppMain", " ===========removeLoginDialog=============== ");
        try {
            LoginFragment.remove(currentPageFragment.getChildFragmentManager());
        } catch (Exception e) {
            Log.e("WabAppMain", "removeLoginDialog: "+e);
            LoginFragment.remove(getSupportFragmentManager());
        }
    }

    /**
     * Goes through this class's showPayFragment, which logs and then calls the inherited version.
     */
    @Override
    public void showPayDialog(PayType payType, String payInfo) {
        showPayFragment(payType, payInfo);
    }

    /**
     * Registered by registerAppReceiver. The app-info action fetches a token only when the current
     * user is not a guest, though the guest log line runs in both cases. The login action fetches
     * a token unconditionally.
     */
    class AppEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("webAppMain", " < 接收到广播 > ");
            if (action != null) {
                if (action.equals("app_get_app_info_successWebApp")) {
                    Log.e("webAppMain", " < 获取appInfo成功,开始获取用户Token > ");
                    if (!BaseApplication.instance.getUserInfo().isGuest()) {//CHECK是否登录
                        Log.v("webAppMain", " < 获取appInfo成功,开始获取用户Token > ");
                        fetchUserToken();
                    }
                    Log.v("webAppMain", " < 获取appInfo成功,游客不获取Token > ");
                } else if (action.equals("global_login_notify")) {
                    Log.e("webAppMain", " < 登录成功,重新获取用户Token >");
                    fetchUserToken();
                }
            }
        }
    }
}
