/*
 * Signs a user in with email and password for one of two callers, chosen by the launch type: the
 * order flow or the profile area. The launch type decides whether the email is prefilled from the
 * order and which container the forgot-password screen goes into. It also decides what follows a
 * successful Backend.signIn. In the order flow, the user's uid is written to the order and saved
 * with Backend.updateOrder, then MainActivity opens on the orders page. In the profile flow, the
 * activity's back handler is called. In both flows, occasion and order loads are requested first.
 * A progress dialog covers the network calls.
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
import com.velvifen.bloomtown.models.Occasion;

import java.util.List;

/**
 * Fragment responsible for user to sign in its account.
 */
public class SignInFragment extends BaseFragment {

    private EditText mEmail;
    private EditText mPassword;

    private BaseFragmentListener fragmentListener;
    private OrderListener orderListener;

    /**
     * Created anew in every onViewCreated and shown with an empty tag through the activity's
     * support fragment manager.
     */
    private ProgressDialogFragment pdf;
    /**
     * Kept from onAttach and used for the success view in the profile branch, where the other
     * branches call getActivity().
     */
    private Activity mActivity;

    /**
     * Defaults to 0, which equals LAUNCH_TYPE_ORDER, so newInstance() without an argument behaves
     * as the order flow.
     */
    private int mLaunchType;
    public static final int LAUNCH_TYPE_ORDER = 0;
    public static final int LAUNCH_TYPE_PROFILE = 1;

    public static SignInFragment newInstance() {
        SignInFragment fragment = new SignInFragment();
        return fragment;
    }

    /**
     * The launch type is kept in a field rather than in the arguments Bundle, so only this
     * instance carries it.
     */
    public static SignInFragment newInstance(int launchType) {
        SignInFragment fragment = new SignInFragment();
        fragment.mLaunchType = launchType;
        return fragment;
    }

    @Override
    public View onCreateFragmentContentView() {
        // Inflated without a parent, as in the other content views, so root layout parameters are
        // not resolved against a container.
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_signin, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setToolbarLabelText(getResources().getString(R.string.signin_label));
        showToolbarBackButton();

        pdf = new ProgressDialogFragment();

        mEmail = (EditText) view.findViewById(R.id.signin_email);
        mPassword = (EditText) view.findViewById(R.id.signin_password);

        // Only the order flow reads the order, and it prefills the sender email typed earlier. The
        // activity must implement OrderListener here because getOrder is called without a null
        // check.
        if (mLaunchType == LAUNCH_TYPE_ORDER) {
            MyOrder order = orderListener.getOrder();
            mEmail.setText(order.getSenderEmail());
        }

        view.findViewById(R.id.signin_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Start the correct container according to the launch type
                if (mLaunchType == LAUNCH_TYPE_ORDER) {
                    // The order flow puts the forgot-password screen in R.id.order_container and
                    // the profile flow in R.id.user_container. Any other launch value makes this
                    // click do nothing.
                    FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(), ForgotPasswordFragment.newInstance(), R.id.order_container, true);
                } else if (mLaunchType == LAUNCH_TYPE_PROFILE) {
                    FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(), ForgotPasswordFragment.newInstance(), R.id.user_container, true);
                }
            }
        });


        view.findViewById(R.id.signin_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validate data
                if (TextUtils.isEmpty(mEmail.getText().toString())) {
                    // Checks run in order: empty email, malformed email (the whole text must match
                    // Patterns.EMAIL_ADDRESS), then empty password. The password's length or
                    // content is not checked here.
                    ToastHelper.showErrorToast(getActivity(), R.string.error_email_empty);
                } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_email_invalid);
                } else if (TextUtils.isEmpty(mPassword.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_password_empty);
                } else {

                    // Shown only after validation passes, so a validation toast never leaves the
                    // dialog open.
                    pdf.show(getActivity().getSupportFragmentManager(), "");

                    Backend.signIn(mEmail.getText().toString(), mPassword.getText().toString(), new Backend.SignInCallback() {
                        @Override
                        public void onSuccess() {
                            // The user now current in FirebaseAuth supplies the uid that links the
                            // order to the account.
                            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                            if (user != null) {

                                // Decide action according to launch type
                                if (mLaunchType == LAUNCH_TYPE_ORDER) {
                                    MyOrder order = orderListener.getOrder();
                                    order.setUser(user.getUid());

                                    // Saves the order with its new uid. The data loads and
                                    // navigation happen only in this success callback.
                                    Backend.updateOrder(order, new Backend.UpdateOrderCallback() {
                                        @Override
                                        public void onSuccess(MyOrder order) {

                                            // The occasion and order loads are requested but not
                                            // awaited. Their callbacks are empty, so the dialog is
                                            // dismissed and MainActivity started right after both
                                            // requests are issued.
                                            Backend.loadOccasions(new Backend.LoadOccasionsCallback() {
                                                @Override
                                                public void onSuccess(List<Occasion> occasion) {

                                                }

                                                @Override
                                                public void onError(String error) {

                                                }
                                            });

                                            Backend.loadOrders(new Backend.LoadOrdersCallback() {
                                                @Override
                                                public void onSuccess(List<MyOrder> orders) {

                                                }

                                                @Override
                                                public void onError(String error) {

                                                }
                                            });

                                            pdf.dismiss();
                                            ToastHelper.showSuccessView(getActivity());
                                            // Opens the main screen on its orders page once the
                                            // order update has succeeded.
                                            MainActivity.start(getActivity(), true, MainFragment.PAGE_ORDERS);
                                        }

                                        @Override
                                        public void onError(String error) {
                                            // On update failure the backend's error text is shown.
                                            // The uid already set on the in-memory order stays
                                            // there.
                                            pdf.dismiss();
                                            ToastHelper.showErrorToast(getActivity(), error);
                                        }
                                    });

                                } else {

                                    // Load the user's data
                                    Backend.loadOccasions(new Backend.LoadOccasionsCallback() {
                                        @Override
                                        public void onSuccess(List<Occasion> occasion) {

                                        }

                                        @Override
                                        public void onError(String error) {

                                        }
                                    });

                                    Backend.loadOrders(new Backend.LoadOrdersCallback() {
                                        @Override
                                        public void onSuccess(List<MyOrder> orders) {

                                        }

                                        @Override
                                        public void onError(String error) {

                                        }
                                    });

                                    // The profile flow ends by going back through the activity
                                    // instead of starting MainActivity.
                                    pdf.dismiss();
                                    ToastHelper.showSuccessView(mActivity);
                                    if (fragmentListener != null)
                                        fragmentListener.onBackButtonClicked();

                                }
                            }
                        }

                        @Override
                        public void onError(String error) {
                            // Sign-in failure dismisses the dialog and shows the backend's
                            // message; the fields keep what was typed.
                            pdf.dismiss();
                            ToastHelper.showErrorToast(getActivity(), error);
                        }
                    });
                }
            }
        });

        // This onClickListener is applied only when the launch type is from profile.
        if (mLaunchType == LAUNCH_TYPE_PROFILE) {
            // In the order flow no back listener is set here.
            setToolbarBackButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (fragmentListener != null)
                        fragmentListener.onBackButtonClicked();
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both casts are independent, and the activity reference is kept whichever interfaces it
        // implements.
        if (activity instanceof OrderListener) {
            orderListener = (OrderListener) activity;
        }
        if (activity instanceof BaseFragmentListener) {
            fragmentListener = (BaseFragmentListener) activity;
        }

        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
