/*
 * Collects the recipient's name, company, address and delivery date for the order held by the host
 * through OrderListener. The fields are prefilled from that order. On save, name, delivery date
 * and the first address line are checked, the values are written back with the date reformatted as
 * yyyy-MM-dd, and CardFragment replaces this fragment in order_container. The date comes from a
 * PickerView filled from DateHelper. The picker hides on its Done button or when any text field is
 * touched.
 */
package com.velvifen.bloomtown.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.helpers.DateHelper;
import com.velvifen.bloomtown.helpers.FragmentHelper;
import com.velvifen.bloomtown.helpers.ToastHelper;
import com.velvifen.bloomtown.models.MyOrder;
import com.velvifen.bloomtown.views.PickerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RecipientFragment extends BaseFragment {

    private BaseFragmentListener fragmentListener;
    private OrderListener orderListener;
    private EditText mName;
    private EditText mAddress1;
    private EditText mAddress2;
    private EditText mAddress3;
    private EditText mCompany;
    private PickerView datePickerView;
    private Button bDeliveryDate;
    private Button bPostCode;
    /**
     * Display strings shown in the picker; a picker index maps straight to an entry here.
     */
    private ArrayList<String> dates;

    public static RecipientFragment newInstance() {
        RecipientFragment fragment = new RecipientFragment();
        return fragment;
    }

    @Override
    public View onCreateFragmentContentView() {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_recipient, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set toolbar label
        setToolbarLabelText(getResources().getString(R.string.recipient_label));

        // show title back button
        showToolbarBackButton();

        // find the input views
        mName = (EditText) view.findViewById(R.id.recipient_name);
        mCompany = (EditText) view.findViewById(R.id.recipient_company);
        mAddress1 = (EditText) view.findViewById(R.id.recipient_address1);
        mAddress2 = (EditText) view.findViewById(R.id.recipient_address2);
        mAddress3 = (EditText) view.findViewById(R.id.recipient_address3);
        bDeliveryDate = (Button) view.findViewById(R.id.bDeliveryDate);
        bPostCode = (Button) view.findViewById(R.id.bPostCode);
        datePickerView = (PickerView) view.findViewById(R.id.datePicker);

        // set views from order
        MyOrder order = orderListener.getOrder();
        mName.setText(order.getRecipient());
        mCompany.setText(order.getCompany());
        mAddress1.setText(order.getAddress1());
        mAddress2.setText(order.getAddress2());
        mAddress3.setText(order.getAddress3());

        // Set the click listener for the save button
        view.findViewById(R.id.recipient_save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // validate input data
                if ( TextUtils.isEmpty(mName.getText().toString()) ) {

                    ToastHelper.showErrorToast(getActivity(), R.string.error_recipient_name_empty);

                } else if (TextUtils.isEmpty(bDeliveryDate.getText().toString())){

                    ToastHelper.showErrorToast(getActivity(), "Please enter a delivery date");

                } else if (TextUtils.isEmpty(mAddress1.getText().toString()) ) {

                    ToastHelper.showErrorToast(getActivity(), R.string.error_address1_empty);

                } else {
                    // all input fields valid
                    MyOrder o = orderListener.getOrder();
                    o.setRecipient(mName.getText().toString());
                    o.setCompany(mCompany.getText().toString());
                    o.setAddress1(mAddress1.getText().toString());
                    o.setAddress2(mAddress2.getText().toString());
                    o.setAddress3(mAddress3.getText().toString());
                    // Converts the button's display text back into a yyyy-MM-dd string through
                    // getDeliveryDate.
                    o.setDeliveryDate(getDeliveryDate());
                    // The postcode is whatever text the button currently shows, since no code here
                    // changes it.
                    o.setPostcode(bPostCode.getText().toString());
                    orderListener.setOrder(o);

                    FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(),
                            CardFragment.newInstance(),
                            R.id.order_container,
                            true);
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

        // Both setups must run after the views above are found, since they attach listeners to
        // them.
        setupDatePicker();
        setupPostCode();
    }

    private void setupDatePicker(){
        //Get the dates for the date range
        // If its past 10am, set next available day to tomorrow, otherwise next available day is today.
        bDeliveryDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                datePickerView.setVisibility(View.VISIBLE);
                // The first tap fills in the first available date, so opening the picker always
                // leaves a date on the button.
                if (bDeliveryDate.getText().toString().isEmpty()){
                    bDeliveryDate.setText(dates.get(0));
                }
                hideKeyboard();
            }
        });

        datePickerView.setOnPickerListener(new PickerView.OnPickerListener() {
            @Override
            public void onItemSelected(final int index) {
                bDeliveryDate.setText(dates.get(index));
            }

            @Override
            public void onDoneButtonClicked() {
                datePickerView.setVisibility(View.GONE);
            }
        });

        // At 09:59 hour is 9 and today stays selectable. From 10:00, hour is 10 and today is
        // excluded.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        Boolean todayIsAvailable = true;
        if (hour >= 10) {
            todayIsAvailable = false;
        }
        dates = DateHelper.getDates(364, true, todayIsAvailable);
        // Picker indices match entries in dates, which onItemSelected relies on.
        datePickerView.setItems(dates);
        datePickerView.setFooter("Please note that your order must be placed before 10am to avail of ‘same-day’ delivery.");

        // The touch listeners go onto the text fields only after they are set up, so tapping any
        // field closes the open picker.
        setHidePickerListener();
    }

    private void setupPostCode() {
        // the postcode button only tells that deliveries are limited to Dublin
        bPostCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastHelper.showErrorToast(getActivity(), "We currently only deliver to Dublin");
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

    /**
     * Parses the display text back to a timestamp through DateHelper and formats it as yyyy-MM-dd
     * with the default locale and time zone.
     */
    private String getDeliveryDate() {
        String deliveryDisplay = bDeliveryDate.getText().toString();
        long delivery = DateHelper.getTimestampWithYear(deliveryDisplay, true);
        Date date = new Date(delivery);
        DateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd");
        return sdfNow.format(date);
    }

    /**
     * Hide the date picker when one of the text fields is touched
     */
    private void setHidePickerListener() {
        View.OnTouchListener onTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                datePickerView.setVisibility(View.GONE);
                // Returning false lets the touch carry on, so the field still takes focus and
                // opens the keyboard.
                return false;
            }
        };

        mAddress1.setOnTouchListener(onTouch);
        mAddress2.setOnTouchListener(onTouch);
        mAddress3.setOnTouchListener(onTouch);
        mName.setOnTouchListener(onTouch);
        mCompany.setOnTouchListener(onTouch);
    }

    /**
     * Does nothing when no view has focus. Otherwise it hides the soft keyboard for that view's
     * window and clears its focus, so the keyboard does not cover the picker.
     */
    public void hideKeyboard(){
        final View view = getActivity().getCurrentFocus();
        if (view != null) {
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }
}
