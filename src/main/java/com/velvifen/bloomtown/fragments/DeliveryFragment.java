/*
 * Lets the user pick a delivery date from a scrolling wheel of upcoming days. The chosen date is
 * written, as yyyy-MM-dd, into the order held by the host activity, and then CardFragment is
 * opened. createFilter fills the wheel and keeps the adapter's selected index in step with the
 * wheel position. The select button reads that index back as the row's text and turns it into a
 * date through DateHelper. The order listener comes from onAttach and must be present before the
 * button is pressed.
 */
package com.velvifen.bloomtown.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.adapters.FilterAdapter;
import com.velvifen.bloomtown.helpers.DateHelper;
import com.velvifen.bloomtown.helpers.FragmentHelper;
import com.velvifen.bloomtown.models.MyOrder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

public class DeliveryFragment extends BaseFragment {
    // Views
    private WheelView wheelView;

    private BaseFragmentListener fragmentListener;
    /**
     * Set only when the host activity implements OrderListener. The select button uses it without
     * a null check.
     */
    private OrderListener orderListener;

    public DeliveryFragment() {
        // Required empty public constructor
    }

    public static DeliveryFragment newInstance() {
        return new DeliveryFragment();
    }

    @Override
    public View onCreateFragmentContentView() {
        return getActivity().getLayoutInflater().inflate(
                R.layout.fragment_delivery, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Toolbar
        showToolbarBackButton();
        setToolbarLabelText(getResources().getString(R.string.delivery_label));

        wheelView = (WheelView) view.findViewById(R.id.delivery_date);
        createFilter(wheelView);

        // Handle select date button click
        view.findViewById(R.id.select_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the adapter's selected text rather than the wheel index. This only works
                // because the changing listener and createFilter keep setSelectedItem current.
                String delivery = ((FilterAdapter) wheelView.getViewAdapter()).getSelectedText();
                // DateHelper turns the label shown on the wheel back into a millisecond timestamp,
                // which Date then wraps.
                long deliveryTimestamp = DateHelper.getTimestampWithYear(delivery, true);

                Date deliveryDate = new Date(deliveryTimestamp);
                // Formats the date as a four-digit year, two-digit month and two-digit day joined
                // by dashes, in the device's default time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                // Gets the order from the activity, changes it, and hands it back, so the activity
                // holds the order with its delivery date before the card step opens.
                MyOrder myOrder = orderListener.getOrder();
                myOrder.setDeliveryDate(dateFormat.format(deliveryDate));
                orderListener.setOrder(myOrder);

                FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(),
                        CardFragment.newInstance(),
                        R.id.order_container, true);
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

        if (activity instanceof BaseFragment.OrderListener)
            this.orderListener = (OrderListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Create filter
     */
    private void createFilter(final WheelView wheelView) {
        // Disable default background
        wheelView.setWheelViewBackgroundResource(android.R.color.transparent);

        // Disable default wheel shadows
        wheelView.disableShadows();

        // Visible items
        wheelView.setVisibleItems(5);

        // Disable today if it's after 10 am
        Calendar cal = Calendar.getInstance();
        // Uses the device clock: at 9:59 HOUR_OF_DAY is 9, so the value is true; from 10:00 it is
        // 10 or more, so it is false. DateHelper.getDates then decides whether today is offered.
        Boolean enableToday = cal.get(Calendar.HOUR_OF_DAY) < 10;

        // Adapter
        final FilterAdapter filterWheelAdapter = new FilterAdapter(getActivity(), DateHelper.getDates(364, true, enableToday));
        wheelView.setViewAdapter(filterWheelAdapter);

        wheelView.setCurrentItem(filterWheelAdapter.getSelectedItem());

        filterWheelAdapter.notifyDataChangedEvent();
        // The wheel and the adapter both end up on index 0, the first listed date. The select
        // button therefore has a value even if the user never scrolls.
        wheelView.setCurrentItem(0);

        filterWheelAdapter.setSelectedItem(0);

        wheelView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The new index is recorded first. A NullPointerException from a missing row is
                // logged instead of crashing the scroll.
                filterWheelAdapter.setSelectedItem(newValue);
                try {
                    // Restyles the two rows involved in the move: the row being left turns light
                    // grey at the smaller size, and the row arriving turns to the content colour
                    // at the larger size.
                    TextView dateWheelOldItem = ((TextView) wheel.getViewAdapter().getItemView(oldValue).findViewById(R.id.filter_item));
                    TextView dateWheelNewItem = ((TextView) wheel.getViewAdapter().getItemView(newValue).findViewById(R.id.filter_item));

                    dateWheelOldItem.setTextColor(getResources().getColor(R.color.light_grey));
                    dateWheelNewItem.setTextColor(getResources().getColor(R.color.content));

                    dateWheelOldItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.filter_text_size_out_focus));
                    dateWheelNewItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.filter_text_size_in_focus));
                } catch (NullPointerException e) {
                    Log.e("FILTER", " ERROR " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }
}
