/*
 * Connects webAppMianActivity's two bound fields to the bottomBar and fragment_vp views under
 * source, and ButterKnife throws if either view is missing or of the wrong type. unbind nulls both
 * fields and drops the target.
 */
package com.bravano.vvportal.webapp.activity;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;

import com.bravano.vvportal.webapp.view.webAppBottomBar;
import com.tongjidx.aJs7UK4.R;

import butterknife.internal.Utils;

public class webAppMianActivity_ViewBinding implements Unbinder {
    private webAppMianActivity target;

    public webAppMianActivity_ViewBinding(webAppMianActivity target, View source) {
        this.target = target;

        target.bottomBar = Utils.findRequiredViewAsType(source, R.id.bottomBar, "field 'bottomBar'", webAppBottomBar.class);
        target.fragmentView = Utils.findRequiredViewAsType(source, R.id.fragment_vp, "field 'fragmentView'", FrameLayout.class);
    }

    @Override
    public void unbind() {
        webAppMianActivity target = this.target;
        // A second unbind finds the target already null and throws, so each binding can be
        // released only once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.bottomBar = null;
        target.fragmentView = null;
    }
}
