/*
 * Lets the user submit a new email address. The button checks that the field is not empty and
 * looks like an email address, shows a progress dialog, and sends the address to
 * Backend.updateEmail. Both callback branches dismiss the dialog first. On success the fragment
 * shows the success view and leaves through the host's back handler; on an error it either opens
 * ReauthenticateFragment or shows the message. The host's BaseFragmentListener is captured in
 * onAttach and serves both the toolbar back button and the exit after success.
 */
package com.velvifen.bloomtown.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.helpers.FragmentHelper;
import com.velvifen.bloomtown.helpers.ToastHelper;
import com.velvifen.bloomtown.loaders.Backend;

public class ChangeEmailFragment extends BaseFragment {

    // Fragment listener
    private BaseFragmentListener fragmentListener;

    private EditText mEmail;

    /**
     * Created in onViewCreated and shared by the click handler and both backend callbacks, so each
     * callback dismisses the same dialog that was shown.
     */
    private ProgressDialogFragment pdf;

    public ChangeEmailFragment() {
        // Required empty public constructor
    }

    public static ChangeEmailFragment newInstance() {
        ChangeEmailFragment fragment = new ChangeEmailFragment();
        return fragment;
    }

    @Override
    public View onCreateFragmentContentView() {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_change_email, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showToolbarBackButton();
        setToolbarLabelText(getResources().getString(R.string.change_email_label));

        pdf = new ProgressDialogFragment();
        mEmail = (EditText)view.findViewById(R.id.change_email_email);

        view.findViewById(R.id.change_email_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty case is tested before the pattern, so an empty field gets its own
                // message rather than the invalid-address one.
                if (TextUtils.isEmpty(mEmail.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_email_empty);
                } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_email_invalid);
                } else {
                    // show progress
                    pdf.show(getActivity().getSupportFragmentManager(), "");

                    // The text is read again from the field, so the address sent is whatever the
                    // field holds at the moment of the click.
                    Backend.updateEmail(mEmail.getText().toString(),
                            new Backend.UpdateEmailCallback() {
                                @Override
                                public void onSuccess() {
                                    // dismiss progress
                                    pdf.dismiss();
                                    ToastHelper.showSuccessView(getActivity());

                                    // Success takes the same path as the toolbar back button; with
                                    // no listener attached the screen stays open.
                                    if (fragmentListener != null) {
                                        fragmentListener.onBackButtonClicked();
                                    }
                                }

                                @Override
                                public void onError(String error, Boolean reauthenticate) {
                                    // dismiss progress
                                    pdf.dismiss();
                                    // When the backend asks for a fresh sign-in,
                                    // ReauthenticateFragment is placed in R.id.user_container,
                                    // passing true as the last argument, instead of a toast; any
                                    // other error shows the backend's own text.
                                    if (reauthenticate) {
                                        FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(),
                                                ReauthenticateFragment.newInstance(),
                                                R.id.user_container, true);
                                    } else {
                                        ToastHelper.showErrorToast(getActivity(), error);
                                    }
                                }
                            });
                }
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

        // The listener is kept only when the host implements BaseFragmentListener; otherwise it
        // stays null and both back paths do nothing.
        if(activity instanceof BaseFragmentListener) {
            fragmentListener = (BaseFragmentListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
