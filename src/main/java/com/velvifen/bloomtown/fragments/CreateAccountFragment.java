/*
 * Creates an account from an email and password during an order, then ties the order to the new
 * user. The host activity, as OrderListener, supplies the order: its sender email prefills the
 * field, and it later receives the user id before Backend.updateOrder saves it. Only after that
 * update succeeds does MainActivity open on the orders page. The toolbar skip button opens the
 * products page without creating an account, and the sign-in link swaps in SignInFragment instead.
 */
package com.velvifen.bloomtown.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.activities.MainActivity;
import com.velvifen.bloomtown.helpers.FragmentHelper;
import com.velvifen.bloomtown.helpers.ToastHelper;
import com.velvifen.bloomtown.loaders.Backend;
import com.velvifen.bloomtown.models.MyOrder;

public class CreateAccountFragment extends BaseFragment {

    private EditText mEmail;

    private EditText mPassword;

    /**
     * Built in onViewCreated and shown on click; it is dismissed from the createAccount error
     * callback or from either updateOrder callback.
     */
    private ProgressDialogFragment pdf;

    // Order listener
    private OrderListener orderListener;

    public CreateAccountFragment() {
        // Empty constructor
    }

    public static CreateAccountFragment newInstance() {
        CreateAccountFragment fragment = new CreateAccountFragment();
        return fragment;
    }

    @Override
    public View onCreateFragmentContentView() {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_create_account, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarLabelText(getResources().getString(R.string.create_account_label));
        showToolbarBackButton();
        showToolbarSkipButton();

        setToolbarSkipButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping creates no account and leaves the order as it is, opening MainActivity
                // on the products page.
                MainActivity.start(getActivity(), true, MainFragment.PAGE_PRODUCTS);
            }
        });

        view.findViewById(R.id.create_account_signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces this screen inside R.id.order_container, the same container the card
                // screen uses for its next step.
                FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(), SignInFragment.newInstance(), R.id.order_container, true);
            }
        });

        pdf = new ProgressDialogFragment();
        mEmail = (EditText)view.findViewById(R.id.create_account_email);
        mPassword = (EditText)view.findViewById(R.id.create_account_password);

        // orderListener is set only in onAttach when the host implements OrderListener, and this
        // line needs both it and the order it returns to be non-null.
        MyOrder order = orderListener.getOrder();
        mEmail.setText(order.getSenderEmail());

        view.findViewById(R.id.create_account_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order (empty email, malformed email, empty password), and the
                // first failure shows its toast and stops the request.
                if (TextUtils.isEmpty(mEmail.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_email_empty);
                } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_email_invalid);
                } else if (TextUtils.isEmpty(mPassword.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_password_empty);
                } else {
                    // show progress
                    pdf.show(getActivity().getSupportFragmentManager(), "");
                    Backend.createAccount(mEmail.getText().toString(), mPassword.getText().toString(),
                        new Backend.CreateAccountCallback() {
                            @Override
                            public void onSuccess() {
                                // The callback carries no user, so the new account is read from
                                // FirebaseAuth; when that returns null nothing further happens
                                // here.
                                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                                if (user != null) {
                                    MyOrder order = orderListener.getOrder();
                                    // Setting the uid before updateOrder is what links the stored
                                    // order to the new account; the progress dialog stays up until
                                    // that update reports back.
                                    order.setUser(user.getUid());
                                    Backend.updateOrder(order, new Backend.UpdateOrderCallback() {
                                        @Override
                                        public void onSuccess(MyOrder order) {
                                            // dismiss progress
                                            pdf.dismiss();

                                            ToastHelper.showSuccessView(getActivity());
                                            // Reached only after both the account creation and the
                                            // order update succeeded.
                                            MainActivity.start(getActivity(), true, MainFragment.PAGE_ORDERS);
                                        }

                                        @Override
                                        public void onError(String error) {
                                            // dismiss progress
                                            pdf.dismiss();

                                            ToastHelper.showErrorToast(getActivity(), error);
                                        }
                                    });

                                    // Started right after updateOrder without waiting for it, and
                                    // only when the host holds user data; its outcome is ignored,
                                    // since both callbacks are empty.
                                    if (orderListener.getUserData() != null) {
                                        Backend.saveUser(orderListener.getUserData(), new Backend.SaveUserCallback() {
                                            @Override
                                            public void onSuccess() {
                                            }

                                            @Override
                                            public void onError(String error) {
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onError(String error) {
                                // dismiss progress
                                pdf.dismiss();

                                // The account was not created, so the order is never updated and
                                // the user stays on this screen.
                                ToastHelper.showErrorToast(getActivity(), error);
                            }
                        });
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Without this the order lookups in onViewCreated and in the success callback have nothing
        // to call.
        if (activity instanceof OrderListener) {
            this.orderListener = (OrderListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
