/*
 * Offers two ways to enter a new card before paying: scanning it with card.io or typing it in, and
 * both end on CardDetailsFragment in the order container. A scanned card is handed to the hosting
 * activity through OrderListener.setCreditCard before the screen switches; the manual path passes
 * nothing. The back button defers to the activity's BaseFragmentListener when the activity
 * implements it.
 */
package com.velvifen.bloomtown.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.helpers.FragmentHelper;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

public class PaymentOptionsFragment extends BaseFragment {
    private BaseFragmentListener fragmentListener;
    private OrderListener orderListener;

    /**
     * Request code that ties the card.io result back to this fragment in onActivityResult.
     */
    private final int SCAN_REQUEST_CODE = 10;

    public PaymentOptionsFragment() {
        //required empty constructor
    }

    public static PaymentOptionsFragment newInstance() {
        return new PaymentOptionsFragment();
    }

    @Override
    public View onCreateFragmentContentView() {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_payment_options, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setToolbarLabelText(getResources().getString(R.string.payment_options_label));
        showToolbarBackButton();

        view.findViewById(R.id.payment_options_scan_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent scanIntent = new Intent(PaymentOptionsFragment.this.getActivity(), CardIOActivity.class);

                // The scan screen also asks for the expiry date and CVV, and hides the card.io
                // logo.
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
                scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);

                startActivityForResult(scanIntent, SCAN_REQUEST_CODE);
            }
        });

        view.findViewById(R.id.payment_options_card_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(), CardDetailsFragment.newInstance(), R.id.order_container, true);
            }
        });

        setToolbarBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fragmentListener != null) {
                    fragmentListener.onBackButtonClicked();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if(activity instanceof BaseFragmentListener) {
            fragmentListener = (BaseFragmentListener) activity;
        }

        if(activity instanceof OrderListener) {
            orderListener = (OrderListener) activity;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not consulted; a result counts as a scan only when the intent carries
        // EXTRA_SCAN_RESULT, so when data is null or lacks that extra nothing happens and the user
        // stays on this screen.
        if (requestCode == SCAN_REQUEST_CODE && data != null) {
            if(data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                // orderListener is used without a null check here, so the host must implement
                // OrderListener.
                orderListener.setCreditCard(scanResult);
                FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(), CardDetailsFragment.newInstance(), R.id.order_container, true);
            }
        }
    }
}
