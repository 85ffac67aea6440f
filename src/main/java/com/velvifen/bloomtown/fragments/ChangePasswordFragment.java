/*
 * Lets the user set a new password. The button refuses an empty field, then shows a progress
 * dialog and passes the text to Backend.updatePassword. The callback dismisses the dialog before
 * anything else. On success it shows the success view and leaves through the host's back handler;
 * on an error it either opens ReauthenticateFragment or shows the backend's message. The host's
 * BaseFragmentListener is captured in onAttach and used by both the toolbar back button and the
 * exit after success.
 */
package com.velvifen.bloomtown.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.helpers.FragmentHelper;
import com.velvifen.bloomtown.helpers.ToastHelper;
import com.velvifen.bloomtown.loaders.Backend;

public class ChangePasswordFragment extends BaseFragment {

    // Fragment listener
    private BaseFragmentListener fragmentListener;

    /**
     * No access modifier, so unlike the other fields it is reachable from other classes in this
     * package.
     */
    EditText mPassword;

    /**
     * Built in onViewCreated and reached from both backend callbacks, so the dialog shown on click
     * is the one they dismiss.
     */
    private ProgressDialogFragment pdf;

    public ChangePasswordFragment() {
        // Required empty public constructor
    }

    public static ChangePasswordFragment newInstance() {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        return fragment;
    }

    @Override
    public View onCreateFragmentContentView() {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_change_password, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showToolbarBackButton();
        setToolbarLabelText(getResources().getString(R.string.change_password_label));

        pdf = new ProgressDialogFragment();
        mPassword = (EditText)view.findViewById(R.id.change_password_password);

        view.findViewById(R.id.change_password_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked before the request is sent.
                if (TextUtils.isEmpty(mPassword.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_password_empty);
                } else {
                    // show progress
                    pdf.show(getActivity().getSupportFragmentManager(), "");
                    Backend.updatePassword(mPassword.getText().toString(),
                            new Backend.UpdatePasswordCallback() {
                                @Override
                                public void onSuccess() {
                                    // dismiss progress
                                    pdf.dismiss();
                                    ToastHelper.showSuccessView(getActivity());

                                    // Leaving on success uses the same listener call as the
                                    // toolbar back button, so nothing happens here when the host
                                    // is not a BaseFragmentListener.
                                    if (fragmentListener != null) {
                                        fragmentListener.onBackButtonClicked();
                                    }
                                }

                                @Override
                                public void onError(String error, Boolean reauthenticate) {
                                    // dismiss progress
                                    pdf.dismiss();
                                    // A reauthentication request swaps in ReauthenticateFragment
                                    // in R.id.user_container, with true as the last argument;
                                    // every other error becomes a toast with the backend's text.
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

        // Stays null when the host does not implement the interface, which is why each use is
        // guarded.
        if(activity instanceof BaseFragmentListener) {
            fragmentListener = (BaseFragmentListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
