package com.bravano.vvportal.webapp.activity;

import android.util.Pair;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bravano.vvportal.BaseApplication;
import com.bravano.vvportal.login.LoginFragment;

import org.json.JSONObject;

import java.util.Collections;

import config.AppConfigStore;
import crash.CrashReporter;
import io.reactivex.Single;
import model.PopupData;
import network.BackendClient;
import pay.PayFragment;
import pay.PayType;

/**
 * The web app's activities: the user's token, the pay screen and the screens over the tabs.
 */
public abstract class BaseWebAppActivity extends FragmentActivity implements WebAppCallback {
    protected int fragmentContainerId;

    public abstract int getContainerId();

    public abstract void setFragmentContainerFullscreen();

    /** Asks the backend for the signed-in user's token and stores it. */
    protected void fetchUserToken() {
        storeToken(BackendClient.post("/token",
                new JSONObject(Collections.singletonMap("user_id", BaseApplication.instance.getUserInfo().userId))));
    }

    /** Swaps the token at the backend and stores the new one. */
    protected void replaceUserToken(String token) {
        storeToken(BackendClient.post("/token/replace", new JSONObject(Collections.singletonMap("token", token))));
    }

    private void storeToken(Single<Pair<Integer, String>> request) {
        request.subscribe((answer, error) -> {
            if (error != null) {
                CrashReporter.report(error);
                return;
            }
            JSONObject json = new JSONObject(answer.second);
            AppConfigStore.setToken(json.getString("token"));
            AppConfigStore.setTokenTime(json.getInt("token_time"));
            AppConfigStore.setTokenStatus(1);
        });
    }

    /** Closes the screen open in the full-screen container, else moves the app to the background. */
    protected void handleBackKey() {
        Fragment screen = getSupportFragmentManager().findFragmentById(getContainerId());
        if (screen != null) {
            getSupportFragmentManager().beginTransaction().remove(screen).commit();
        } else {
            moveTaskToBack(true);
        }
    }

    public void showPayFragment(PayType payType, String payInfo) {
        setFragmentContainerFullscreen();
        getSupportFragmentManager().beginTransaction()
                .add(fragmentContainerId, PayFragment.newInstance((PopupData) payType))
                .commit();
    }

    public void removeLoginDialog() {
        LoginFragment.remove(getSupportFragmentManager());
    }

    @Override
    public void onOpenWebView() {
        showFullScreenLayout();
    }

    @Override
    public void onWebPageClosed() {
        showBottomBarAgain();
    }
}
