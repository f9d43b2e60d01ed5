/*
 * A placeholder page built in code rather than from a layout: a single centred TextView showing
 * the tab_five string on white.
 */
package com.bravano.vvportal.personal;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tongjidx.aJs7UK4.R;

/**
 * The personal page on tab five.
 */
public class PersonalFragment extends Fragment {
    public static PersonalFragment newInstance() {
        return new PersonalFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built from the inflater's context, so the text view takes the hosting screen's theme.
        TextView page = new TextView(inflater.getContext());
        page.setText(R.string.tab_five);
        page.setGravity(Gravity.CENTER);
        // The white background keeps the page opaque over whatever lies behind it in the
        // container.
        page.setBackgroundColor(Color.WHITE);
        return page;
    }
}
