/*
 * Keeps the signed-in user's id in the private "user" preferences and exposes the running
 * application through a static field, so that code without a Context can reach preferences and
 * resources.
 */
package com.bravano.vvportal;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

/**
 * The app: holds the signed-in user, kept in the app's preferences.
 */
public class BaseApplication extends Application {
    public static BaseApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public UserInfo getUserInfo() {
        // A new UserInfo is built on each call; with no stored id it holds null and counts as a
        // guest.
        return new UserInfo(getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_id", null));
    }

    public void setUserId(String userId) {
        getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("user_id", userId).apply();
    }

    public static class UserInfo {
        public final String userId;

        UserInfo(String userId) {
            this.userId = userId;
        }

        /** True while nobody has signed in. */
        public boolean isGuest() {
            // Both null and an empty id count as a guest.
            return TextUtils.isEmpty(userId);
        }
    }
}
