package config;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.BaseApplication;
import com.tongjidx.aJs7UK4.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The user's token, its time and status, and the bottom bar config, in the app's preferences.
 */
public class AppConfigStore {
    private static SharedPreferences preferences() {
        return BaseApplication.instance.getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    public static String getToken() {
        return preferences().getString("token", null);
    }

    public static void setToken(String token) {
        preferences().edit().putString("token", token).apply();
    }

    /** The token's time in seconds, -1 when there is none. */
    public static int getTokenTime() {
        return preferences().getInt("token_time", -1);
    }

    public static void setTokenTime(int tokenTime) {
        preferences().edit().putInt("token_time", tokenTime).apply();
    }

    public static int getTokenStatus() {
        return preferences().getInt("token_status", 0);
    }

    public static void setTokenStatus(int tokenStatus) {
        preferences().edit().putInt("token_status", tokenStatus).apply();
    }

    /** The stored bottom bar config, else the one shipped with the app. */
    public static String getBottomBarJson() {
        String stored = preferences().getString("bottom_bar", null);
        if (stored != null) {
            return stored;
        }
        try (InputStream in = BaseApplication.instance.getResources().openRawResource(R.raw.bottom_bar_config);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            return "";
        }
    }

    public static void setBottomBarJson(String json) {
        preferences().edit().putString("bottom_bar", json).apply();
    }
}
