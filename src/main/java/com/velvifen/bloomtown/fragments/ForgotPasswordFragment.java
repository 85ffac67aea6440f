/*
 * Collects an email address, checks that it is present and well formed, and asks the backend to
 * send a password reset. On success it shows a confirmation and leaves through the host's back
 * handler. On failure it shows the backend's error message and keeps the form open so the user can
 * retry.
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

public class ForgotPasswordFragment extends BaseFragment {
    // Views
    private EditText mEmail;

    /**
     * Created once per view and reused for each request; it is only shown after validation passes.
     */
    private ProgressDialogFragment pdf;

    private BaseFragmentListener fragmentListener;

    public ForgotPasswordFragment() {
        // Required empty public constructor
    }

    public static ForgotPasswordFragment newInstance() {
        return new ForgotPasswordFragment();
    }

    @Override
    public View onCreateFragmentContentView() {
        return getActivity().getLayoutInflater().inflate(
                R.layout.fragment_forgot_password, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Toolbar
        showToolbarBackButton();
        setToolbarLabelText(getResources().getString(R.string.forgot_password_label));

        // Progress Dialog Fragment
        pdf = new ProgressDialogFragment();

        // E-Mail Reference
        mEmail = (EditText) view.findViewById(R.id.forgot_password_email);

        // Send password reset button
        view.findViewById(R.id.forgot_password_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation
                if (TextUtils.isEmpty(mEmail.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_email_empty);
                } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_email_invalid);
                } else {
                    pdf.show(getActivity().getSupportFragmentManager(), "");

                    Backend.forgotPassword(mEmail.getText().toString(), new Backend.ForgotPasswordCallback() {
                        @Override
                        public void onSuccess() {
                            pdf.dismiss();
                            // The confirmation is shown before going back, so it appears as the
                            // screen closes.
                            ToastHelper.showSuccessView(getActivity());

                            if (fragmentListener != null)
                                fragmentListener.onBackButtonClicked();
                        }

                        @Override
                        public void onError(String error) {
                            // Only the dialog is closed on error; the form stays filled in for
                            // another attempt.
                            pdf.dismiss();
                            ToastHelper.showErrorToast(getActivity(), error);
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

        if (activity instanceof BaseFragment.BaseFragmentListener)
            this.fragmentListener = (BaseFragmentListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
