/*
 * An empty fragment with a factory method; it adds no view or behaviour.
 */
package com.bravano.vvportal.fragment;

import androidx.fragment.app.Fragment;

public class BookshelfFragment extends Fragment {
    public static BookshelfFragment newInstance() {
        return new BookshelfFragment();
    }
}
