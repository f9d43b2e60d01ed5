/*
 * An empty fragment with a factory method; it adds no view or behaviour.
 */
package com.bravano.vvportal.fragment;

import androidx.fragment.app.Fragment;

public class HomeFragment extends Fragment {
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }
}
