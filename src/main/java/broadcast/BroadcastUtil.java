package broadcast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The record of the pages shown: the tags of the fragments that the manager holds.
 */
public class BroadcastUtil {
    private static final List<String> pageState = new ArrayList<>();

    public static void clearPageState() {
        pageState.clear();
    }

    public static void updatePageState(FragmentManager fragmentManager) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            pageState.add(fragment.getTag());
        }
    }
}
