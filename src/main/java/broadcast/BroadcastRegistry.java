/*
 * Routes app-wide broadcasts through the local broadcast manager of the application instance, so
 * intents sent here reach only receivers registered here, inside this process.
 */
package broadcast;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravano.vvportal.BaseApplication;

/**
 * App-wide broadcasts.
 */
public class BroadcastRegistry {
    /**
     * Every method needs BaseApplication.instance, which is set in the application's onCreate.
     */
    public static void register(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(BaseApplication.instance).registerReceiver(receiver, filter);
    }

    public static void unregister(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(BaseApplication.instance).unregisterReceiver(receiver);
    }

    public static void send(Intent intent) {
        LocalBroadcastManager.getInstance(BaseApplication.instance).sendBroadcast(intent);
    }
}
