/*
 * Collects a payment card's name, number, expiry month, expiry year and CVC, checks that none is
 * empty, and submits them with Backend.stripeAddCard. A progress dialog covers the request. On
 * success it closes and calls onBackButtonClicked on the host; on failure it closes and shows the
 * backend's error text in a toast. The toolbar back button calls the same host method.
 */
package com.velvifen.bloomtown.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.helpers.ToastHelper;
import com.velvifen.bloomtown.loaders.Backend;

import java.util.HashMap;
import java.util.Map;

/**
 * Form for adding a payment card. mUserData comes from newInstance, or from the arguments after a
 * recreation, and its "stripe" entry is passed to the backend call.
 */
public class NewCardFragment extends BaseFragment {
    private static final String USER_DATA_ARG = "USER_DATA_ARG";

    private Map<String, String> mUserData;

    private Button mSaveButton;
    private EditText mName, mNumber, mExpMonth, mExpYear, mCvc;
    private ProgressDialogFragment pdf;

    private BaseFragmentListener fragmentListener;
    private OrderListener orderListener;

    public static NewCardFragment newInstance(Map<String, String> userData) {
        NewCardFragment fragment = new NewCardFragment();
        fragment.mUserData = userData;
        Bundle args = new Bundle();
        // The arguments hold a HashMap copy because putSerializable needs a Serializable type and
        // a plain Map is not guaranteed to be one.
        args.putSerializable(USER_DATA_ARG, new HashMap<>(userData));
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateFragmentContentView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_new_card, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setToolbarLabelText(getResources().getString(R.string.new_card_label));
        showToolbarBackButton();

        mName = (EditText) view.findViewById(R.id.new_card_name);
        mNumber = (EditText) view.findViewById(R.id.new_card_number);
        mExpMonth = (EditText) view.findViewById(R.id.new_card_exp_month);
        mExpYear = (EditText) view.findViewById(R.id.new_card_exp_year);
        mCvc = (EditText) view.findViewById(R.id.new_card_cvc);
        mSaveButton = (Button) view.findViewById(R.id.new_card_save_btn);
        // A new dialog is made for each view; that instance is shown on each submit and dismissed
        // in both callbacks.
        pdf = new ProgressDialogFragment();
        if (mUserData == null) {
            mUserData = (Map<String, String>) getArguments().getSerializable(USER_DATA_ARG);
        }

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in field order and stop at the first empty field, so only one
                // error shows per tap. For example, with the name filled and the number blank,
                // only error_card_number_empty appears, whatever the other fields hold. Only
                // emptiness is checked here.
                if (TextUtils.isEmpty(mName.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_card_name_empty);
                } else if (TextUtils.isEmpty(mNumber.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_card_number_empty);
                } else if (TextUtils.isEmpty(mExpMonth.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_card_exp_month_empty);
                } else if (TextUtils.isEmpty(mExpYear.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_card_exp_year_empty);
                } else if (TextUtils.isEmpty(mCvc.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_card_cvc_empty);
                } else {
                    pdf.show(getActivity().getSupportFragmentManager(), "");

                    // Every value is sent as the raw text string, including exp_month and
                    // exp_year, which are not parsed to numbers.
                    Map<String, Object> cardMap = new HashMap<String, Object>();
                    cardMap.put("name", mName.getText().toString());
                    cardMap.put("number", mNumber.getText().toString());
                    cardMap.put("exp_month", mExpMonth.getText().toString());
                    cardMap.put("exp_year", mExpYear.getText().toString());
                    cardMap.put("cvc", mCvc.getText().toString());

                    // Sends the "stripe" value from the user data along with the card map; if that
                    // key is missing, Map.get returns null and null is passed.
                    Backend.stripeAddCard(mUserData.get("stripe"), cardMap, new Backend.StripeAddCardCallback() {
                        @Override
                        public void onSuccess() {
                            // Both callbacks dismiss the dialog first, so it does not stay up
                            // after the request ends.
                            pdf.dismiss();

                            if (fragmentListener != null) {
                                fragmentListener.onBackButtonClicked();
                            }
                        }

                        @Override
                        public void onError(String error) {
                            pdf.dismiss();

                            ToastHelper.showErrorToast(getActivity(), error);
                        }
                    });

                }
            }
        });

        // Set listener
        setToolbarBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fragmentListener != null) {
                    fragmentListener.onBackButtonClicked();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host listener is optional; without it, neither success nor a back tap navigates
        // anywhere.
        if (activity instanceof BaseFragmentListener) {
            fragmentListener = (BaseFragmentListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
