/*
 * Collects the sender's name, email, phone number and an optional note for the order held by the
 * host activity. When the view is created, the fields are filled from the activity's MyOrder,
 * which is read through the OrderListener captured in onAttach. So onAttach must run first, and
 * the activity must implement OrderListener. Saving checks the fields in a fixed order and writes
 * all four values back through setOrder. It then replaces the order container with the payment
 * screen for a signed-in Firebase user, or with the payment options screen otherwise.
 */
package com.velvifen.bloomtown.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.helpers.FragmentHelper;
import com.velvifen.bloomtown.helpers.ToastHelper;
import com.velvifen.bloomtown.models.MyOrder;

/**
 * Fragment responsible for getting sender contact details
 */
public class SenderFragment extends BaseFragment {

    /**
     * Bound in onViewCreated; their text is read again only when the save button is clicked.
     */
    private EditText mName;
    private EditText mEmail;
    private EditText mNumber;
    private EditText mNote;

    /**
     * Each is set in onAttach only when the activity implements that interface, so either may stay
     * null. The back handler checks fragmentListener, while the order code calls orderListener
     * directly.
     */
    private BaseFragmentListener fragmentListener;
    private OrderListener orderListener;

    public static SenderFragment newInstance() {
        SenderFragment fragment = new SenderFragment();
        return fragment;
    }

    @Override
    public View onCreateFragmentContentView() {
        // Inflated without a parent, so the root's layout parameters are not resolved against a
        // container here.
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_sender, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setToolbarLabelText(getResources().getString(R.string.sender_label));
        showToolbarBackButton();

        mName = (EditText) view.findViewById(R.id.sender_name);
        mEmail = (EditText) view.findViewById(R.id.sender_email);
        mNumber = (EditText) view.findViewById(R.id.sender_number);
        mNote = (EditText) view.findViewById(R.id.sender_note);

        // Prefilling from the current order means values saved earlier reappear whenever this view
        // is created again.
        MyOrder order = orderListener.getOrder();
        mName.setText(order.getSender());
        mEmail.setText(order.getSenderEmail());
        mNumber.setText(order.getSenderNumber());
        // With setSingleLine and IME_ACTION_DONE, the note, the last field, shows a Done key
        // instead of inserting new lines.
        mNumber.setSingleLine();
        mNote.setText(order.getNote());
        mNote.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mNote.setSingleLine();

        view.findViewById(R.id.sender_save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validate data
                if (TextUtils.isEmpty(mName.getText().toString())) {
                    // The checks stop at the first failure, in this order: empty name, empty
                    // email, malformed email, empty number. Each failure shows its own toast and
                    // leaves the order untouched. The note is never validated, so an empty note is
                    // stored as "".
                    ToastHelper.showErrorToast(getActivity(), R.string.error_sender_name_empty);
                } else if (TextUtils.isEmpty(mEmail.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_sender_email_empty);
                } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()) {
                    // matches() requires the whole text to fit the pattern, so an address with a
                    // leading or trailing space is rejected.
                    ToastHelper.showErrorToast(getActivity(), R.string.error_email_invalid);
                } else if (TextUtils.isEmpty(mNumber.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_sender_number_empty);
                } else {

                    // Update order object in the activity
                    MyOrder order = orderListener.getOrder();
                    // Values are stored exactly as typed, without trimming, on the same order
                    // object that is then handed back through setOrder.
                    order.setSender(mName.getText().toString());
                    order.setSenderEmail(mEmail.getText().toString());
                    order.setSenderNumber(mNumber.getText().toString());
                    order.setNote(mNote.getText().toString());
                    orderListener.setOrder(order);

                    // Check whether user is logged in and start correct fragment
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    // A signed-in user skips straight to PaymentFragment, while a guest first sees
                    // PaymentOptionsFragment.
                    if (user != null) {
                        FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(), PaymentFragment.newInstance(), R.id.order_container, true);
                    } else {
                        FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(), PaymentOptionsFragment.newInstance(), R.id.order_container, true);
                    }
                }
            }
        });

        setToolbarBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only forwards the click, so edits made since the last save are not written to
                // the order.
                if (fragmentListener != null)
                    fragmentListener.onBackButtonClicked();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The two checks are independent, so the activity may implement one interface, both or
        // neither.
        if (activity instanceof BaseFragmentListener) {
            fragmentListener = (BaseFragmentListener) activity;
        }
        if (activity instanceof OrderListener) {
            orderListener = (OrderListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
