/*
 * Edits the cardholder name and expiry date of an existing card. The fields are filled in from the
 * Card and checked in order for empty values. The values are then sent to the backend with the
 * customer id from the user data. A successful save returns to the previous screen through the
 * host's back handler. The user data and the card are kept both in fields and in the arguments, so
 * onViewCreated can rebuild them if the fragment was recreated.
 */
package com.velvifen.bloomtown.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.helpers.ToastHelper;
import com.velvifen.bloomtown.loaders.Backend;
import com.stripe.model.Card;
import com.stripe.net.ApiResource;

import java.util.HashMap;
import java.util.Map;

public class EditCardFragment extends BaseFragment {
    // Views
    private EditText mName;
    private EditText mExpMonth;
    private EditText mExpYear;
    private TextView tvCardNumber;

    private Button mSaveButton;

    private static final String USER_DATA_ARG = "USER_DATA_ARG";
    private static final String CARD_ARG = "CARD_ARG";

    private Map<String, String> mUserData;
    private Card card;

    private ProgressDialogFragment pdf;

    private BaseFragmentListener fragmentListener;
    private OrderListener orderListener;

    public EditCardFragment() {
        // Required empty public constructor
    }

    /**
     * The card is read directly in onViewCreated, so it must be non-null. userData must contain
     * the "stripe" customer id used when saving. Both also go into the arguments, so they are still
     * there when the framework recreates the fragment through the empty constructor.
     */
    public static EditCardFragment newInstance(final Map<String, String> userData,
                                               final Card card) {
        EditCardFragment fragment = new EditCardFragment();
        fragment.mUserData = userData;
        fragment.card = card;
        Bundle args = new Bundle();
        // Copied into a HashMap because putSerializable needs a Serializable value and the Map
        // interface does not promise one.
        args.putSerializable(USER_DATA_ARG, new HashMap<>(userData));
        // The card is stored as JSON text and parsed back with the Stripe library's Gson instance
        // in onViewCreated.
        args.putString(CARD_ARG, card.toJson());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateFragmentContentView() {
        return getActivity().getLayoutInflater().inflate(
                R.layout.fragment_edit_card, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setToolbarLabelText("Edit Card");
        showToolbarBackButton();

        // View
        tvCardNumber = (TextView) view.findViewById(R.id.tvCardNumber);
        mName = (EditText) view.findViewById(R.id.new_card_name);
        mExpMonth = (EditText) view.findViewById(R.id.new_card_exp_month);
        mExpYear = (EditText) view.findViewById(R.id.new_card_exp_year);

        mSaveButton = (Button) view.findViewById(R.id.new_card_save_btn);

        // Progress Dialog Fragment
        pdf = new ProgressDialogFragment();

        // Init fields, after a recreation from the arguments
        if (card == null) {
            // Unchecked cast: it relies on newInstance having stored a Map<String, String> under
            // this key.
            mUserData = (Map<String, String>) getArguments().getSerializable(USER_DATA_ARG);
            card = ApiResource.GSON.fromJson(getArguments().getString(CARD_ARG), Card.class);
        }
        tvCardNumber.setText("**** **** **** " + card.getLast4());
        mName.setText(card.getName());
        // The expiry fields are numbers on the Card and are shown as text, so 7 becomes "7".
        mExpMonth.setText(String.valueOf(card.getExpMonth()));
        mExpYear.setText(String.valueOf(card.getExpYear()));

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks name, then month, then year, and reports only the first empty one.
                // TextUtils.isEmpty only tests for zero length, so text made only of spaces
                // passes.
                if (TextUtils.isEmpty(mName.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_card_name_empty);
                } else if (TextUtils.isEmpty(mExpMonth.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_card_exp_month_empty);
                } else if (TextUtils.isEmpty(mExpYear.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_card_exp_year_empty);
                } else {
                    // Update Stripe
                    pdf.show(getActivity().getSupportFragmentManager(), "");

                    // Sends the values as strings exactly as typed; nothing here checks that the
                    // month or year is in range.
                    HashMap<String, Object> cardParams = new HashMap<>();
                    cardParams.put("name", mName.getText().toString());
                    cardParams.put("exp_month", mExpMonth.getText().toString());
                    cardParams.put("exp_year", mExpYear.getText().toString());

                    String customerId = mUserData.get("stripe");

                    Backend.stripeUpdateCard(customerId, card, cardParams, new Backend.StripeUpdateCustomerCallback() {
                        @Override
                        public void onSuccess() {
                            pdf.dismiss();

                            if (fragmentListener != null)
                                fragmentListener.onBackButtonClicked();
                        }

                        @Override
                        public void onError(String error) {
                            // dismissAllowingStateLoss lets the dialog close even if the activity
                            // has already saved its state, which can happen when the result
                            // arrives after the user has left.
                            pdf.dismissAllowingStateLoss();

                            // Left while the request was pending: there is no screen to tell
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

        // Handle back
        setToolbarBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fragmentListener != null)
                    fragmentListener.onBackButtonClicked();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The save success path and the back button both depend on this listener; without it, a
        // successful save leaves the screen in place.
        if (activity instanceof BaseFragment.BaseFragmentListener)
            this.fragmentListener = (BaseFragment.BaseFragmentListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
