/*
 * Asks for email and password again and checks them locally. Only when they pass does it call
 * Backend.reauthenticate, with a progress dialog shown until either callback dismisses it. Success
 * shows the success view and asks the host to go back, failure shows the backend's error text, and
 * the toolbar back button also routes through the host listener.
 */
package com.velvifen.bloomtown.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.helpers.ToastHelper;
import com.velvifen.bloomtown.loaders.Backend;

/**
 * A fragment that asks the user to sign in again.
 */
public class ReauthenticateFragment extends BaseFragment {

    // Listeners
    private BaseFragmentListener fragmentListener;
    /**
     * One dialog instance per view creation, shown on submit and dismissed in both callbacks.
     */
    private ProgressDialogFragment pdf;

    // UI components
    EditText mEmail;
    EditText mPassword;

    public static ReauthenticateFragment newInstance() {
        ReauthenticateFragment fragment = new ReauthenticateFragment();
        return fragment;
    }

    @Override
    public View onCreateFragmentContentView() {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_reauthenticate, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set title
        setToolbarLabelText(getResources().getString(R.string.reauthenticate_label));

        // show the title back button
        showToolbarBackButton();

        pdf = new ProgressDialogFragment();
        mEmail = (EditText) view.findViewById(R.id.reauthenticate_email);
        mPassword = (EditText) view.findViewById(R.id.reauthenticate_password);

        view.findViewById(R.id.reauthenticate_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // validate email field
                if(TextUtils.isEmpty(mEmail.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_email_empty);
                } else if(!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()){
                    ToastHelper.showErrorToast(getActivity(), R.string.error_email_invalid);
                } else if(TextUtils.isEmpty(mPassword.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_password_empty);
                } else {
                    // Shown with the tag "", so the dialog's progress label stays hidden.
                    pdf.show(getActivity().getSupportFragmentManager(), "");
                    Backend.reauthenticate(mEmail.getText().toString(),
                            mPassword.getText().toString(),
                            new Backend.ReauthenticateCallback() {
                        @Override
                        public void onSuccess() {
                            pdf.dismiss();
                            ToastHelper.showSuccessView(getActivity());

                            if(fragmentListener != null) {
                                // Going back is left to the host. Without a listener the form
                                // simply stays open after success.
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

        // set toolbar backbutton click listener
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

        // A host that is not a BaseFragmentListener is accepted, and fragmentListener then stays
        // null, so back actions do nothing.
        if(activity instanceof BaseFragmentListener) {
            fragmentListener = (BaseFragmentListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
