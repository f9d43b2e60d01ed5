/*
 * Shows a dialog with a name field. Its button posts the name to the backend's /login. On failure
 * the error message appears in the form. On success the returned user id is stored, a
 * LoginSuccessEvent is posted on the event bus and the global_login_notify local broadcast is
 * sent. The static helpers show the dialog under a fixed tag and later find and remove it by that
 * same tag.
 */
package com.bravano.vvportal.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bravano.vvportal.BaseApplication;
import com.tongjidx.aJs7UK4.R;

import org.json.JSONObject;

import java.util.Collections;

import broadcast.BroadcastRegistry;
import bus.EventBusHelper;
import network.BackendClient;
import webevent.LoginSuccessEvent;

/**
 * The login screen: signs in at the backend by name, then tells the app.
 */
public class LoginFragment extends DialogFragment {
    /**
     * Used both when showing the dialog and when looking it up in remove, so the two must stay
     * equal.
     */
    private static final String TAG = "LoginFragment";

    public static void showLogin(FragmentManager fragmentManager, boolean cancelable) {
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.setCancelable(cancelable);
        loginFragment.show(fragmentManager, TAG);
    }

    public static void closeLogin(FragmentManager fragmentManager) {
        // Only delegates to remove.
        remove(fragmentManager);
    }

    public static void remove(FragmentManager fragmentManager) {
        Fragment loginFragment = fragmentManager.findFragmentByTag(TAG);
        // Does nothing when no dialog with this tag is in this manager.
        if (loginFragment != null) {
            // commitAllowingStateLoss lets the removal go through even after the host has saved
            // its state, where a plain commit would throw.
            fragmentManager.beginTransaction().remove(loginFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View form = inflater.inflate(R.layout.layout_login, container, false);
        EditText name = form.findViewById(R.id.login_name);
        TextView error = form.findViewById(R.id.login_error);
        form.findViewById(R.id.login_button).setOnClickListener(v -> BackendClient
                .post("/login", new JSONObject(Collections.singletonMap("name", name.getText().toString())))
                .subscribe((answer, failure) -> {
                    // BackendClient delivers on the main thread, so the view can be changed here;
                    // the message carries "HTTP code path: body" when the backend refuses the
                    // call.
                    if (failure != null) {
                        error.setText(failure.getMessage());
                        return;
                    }
                    // The user id is stored before the event and broadcast go out, so anything
                    // they trigger that reads getUserInfo, such as a token fetch, sees the new
                    // user.
                    BaseApplication.instance.setUserId(new JSONObject(answer.second).getString("user_id"));
                    EventBusHelper.getDefault().post(new LoginSuccessEvent(true));
                    BroadcastRegistry.send(new Intent("global_login_notify"));
                }));
        return form;
    }
}
