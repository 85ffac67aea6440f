/*
 * Lets the user pick the delivery postcode for the current order from the fixed postcodes string
 * array, shown on a wheel. The wheel starts on the order's existing postcode, or on the first
 * entry when none is set. Each scroll restyles the old and new rows and records the new index in
 * the FilterAdapter. The save button reads the adapter's selected text, writes it into the order,
 * hands the order back through OrderListener and moves on to DeliveryFragment, while the close
 * button defers to the host's BaseFragmentListener.
 */
package com.velvifen.bloomtown.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.adapters.FilterAdapter;
import com.velvifen.bloomtown.helpers.FragmentHelper;
import com.velvifen.bloomtown.models.MyOrder;

import java.util.ArrayList;
import java.util.Arrays;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

public class PostcodeFragment extends BaseFragment {
    private BaseFragmentListener fragmentListener;
    private OrderListener orderListener;

    private WheelView wheelView;

    public static PostcodeFragment newInstance() {
        return new PostcodeFragment();
    }

    public PostcodeFragment() {
        //required empty constructor
    }

    @Override
    public View onCreateFragmentContentView() {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_postcode, null);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showToolbarCloseButton();
        setToolbarLabelText(getResources().getString(R.string.postcode_label));

        // orderListener is used without a null check, so the host must implement OrderListener.
        MyOrder order = orderListener.getOrder();
        wheelView = (WheelView) view.findViewById(R.id.postcode);
        createFilter(wheelView, order.getPostcode());

        view.findViewById(R.id.save_postcode_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the adapter's selection, not the wheel's current item; the two are kept in
                // step by the initial setSelectedItem calls and by the changing listener.
                String postcode = ((FilterAdapter) wheelView.getViewAdapter()).getSelectedText();
                MyOrder order = orderListener.getOrder();
                order.setPostcode(postcode);
                // The order is handed back explicitly after the change, so the activity holds the
                // order with the new postcode.
                orderListener.setOrder(order);

                FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(), DeliveryFragment.newInstance(), R.id.order_container, true);
            }
        });

        setToolbarCloseButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentListener != null) {
                    fragmentListener.onBackButtonClicked();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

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

    //create filter with list of options and listener
    private void createFilter(WheelView wheelView, String postcode) {

        wheelView.setWheelViewBackgroundResource(android.R.color.transparent);
        wheelView.disableShadows();
        wheelView.setVisibleItems(5);

        final String[] postcodes = getResources().getStringArray(R.array.postcodes);
        final FilterAdapter filterWheelAdapter = new FilterAdapter(getActivity(), new ArrayList<String>(Arrays.asList(postcodes)));


        wheelView.setViewAdapter(filterWheelAdapter);
        // This first positioning is overwritten just below, once the order's postcode has been
        // checked.
        wheelView.setCurrentItem(filterWheelAdapter.getSelectedItem());
        filterWheelAdapter.notifyDataChangedEvent();
        // An empty or null postcode selects index 0; otherwise the wheel and the adapter both move
        // to the index getItemPos reports for the saved postcode.
        if(TextUtils.isEmpty(postcode)) {
            wheelView.setCurrentItem(0);
            filterWheelAdapter.setSelectedItem(0);
        } else {
            int pos = filterWheelAdapter.getItemPos(postcode);
            wheelView.setCurrentItem(pos);
            filterWheelAdapter.setSelectedItem(pos);
        }

        // Called on each step of a scroll with the previous and the new index.
        wheelView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(final WheelView wheel, final int oldValue, final int newValue) {

                // If either row or its filter_item view is missing, the NullPointerException is
                // caught and logged under "FILTER", and setSelectedItem is skipped for that
                // change.
                try {
                    TextView postcodeWheelOldItem = (TextView) wheel.getViewAdapter().getItemView(oldValue).findViewById(R.id.filter_item);
                    TextView postcodeWheelNewItem = (TextView) wheel.getViewAdapter().getItemView(newValue).findViewById(R.id.filter_item);

                    // The old row turns light grey at the out-of-focus size and the new row takes
                    // the content colour at the in-focus size; sizes are set in pixels because
                    // getDimension has already converted them.
                    postcodeWheelOldItem.setTextColor(getResources().getColor(R.color.light_grey));
                    postcodeWheelNewItem.setTextColor(getResources().getColor(R.color.content));

                    postcodeWheelOldItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.filter_text_size_out_focus));
                    postcodeWheelNewItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.filter_text_size_in_focus));
                    filterWheelAdapter.setSelectedItem(newValue);
                } catch (NullPointerException e) {
                    Log.e("FILTER", " ERROR " + e.getMessage());
                    e.printStackTrace();
                }

            }
        });
    }
}
