/*
 * The full-screen pay page. The factory packs the popup's id and title into the fragment's
 * arguments, and the view shows the title. The Pay button asks BillingService to pay for that
 * popup id, posts a VipPayResultEvent with the outcome on the event bus, and then removes the
 * fragment.
 */
package pay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tongjidx.aJs7UK4.R;

import billing.BillingService;
import bus.EventBusHelper;
import model.PopupData;

/**
 * The pay screen: shows the popup; Pay asks billing and posts the outcome, then the screen closes.
 */
public class PayFragment extends Fragment {
    public static PayFragment newInstance(PopupData popupData) {
        PayFragment fragment = new PayFragment();
        Bundle bundle = new Bundle();
        // The values go in arguments rather than fields, so they survive when the fragment is
        // re-created.
        bundle.putInt("POPUP_ID", popupData.id);
        bundle.putString("POPUP_TITLE", popupData.title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View screen = inflater.inflate(R.layout.layout_pay, container, false);
        ((TextView) screen.findViewById(R.id.pay_text)).setText(requireArguments().getString("POPUP_TITLE"));
        screen.findViewById(R.id.pay_button).setOnClickListener(v -> {
            boolean paid = BillingService.pay(requireArguments().getInt("POPUP_ID"));
            // The outcome is posted before the removal is scheduled; commit then runs the removal
            // later on the main thread.
            EventBusHelper.getDefault().post(new VipPayResultEvent(paid));
            getParentFragmentManager().beginTransaction().remove(this).commit();
        });
        return screen;
    }
}
