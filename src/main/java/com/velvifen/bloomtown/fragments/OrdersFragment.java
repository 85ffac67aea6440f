/*
 * Shows the user's orders in a list that starts empty and is filled only when showCachedOrders
 * pulls them from DAO.getOrders. Tapping a row opens MyOrderActivity for that order's id. Once the
 * list is ready, the fragment tells the host activity through onOrdersFragmentViewCreated; the
 * host must implement OnOrdersFragmentListener.
 */
package com.velvifen.bloomtown.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.activities.MyOrderActivity;
import com.velvifen.bloomtown.adapters.OrdersAdapter;
import com.velvifen.bloomtown.dao.DAO;
import com.velvifen.bloomtown.models.MyOrder;

import java.util.ArrayList;
import java.util.List;

public class OrdersFragment extends Fragment {
    private  OnOrdersFragmentListener fragmentListener;

    private OrdersAdapter adapter;
    private ListView ordersListview;

    public static OrdersFragment newInstance() {
        OrdersFragment fragment = new OrdersFragment();

        return fragment;
    }

    public interface OnOrdersFragmentListener {
        void onOrdersFragmentViewCreated();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_orders, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ordersListview = (ListView) view.findViewById(R.id.orders_listview);

        TextView emptyText = (TextView) view.findViewById(android.R.id.empty);

        // The ListView shows this TextView whenever the adapter has no rows, including at the
        // start.
        ordersListview.setEmptyView(emptyText);

        adapter = new OrdersAdapter(getActivity(), new ArrayList<MyOrder>());
        ordersListview.setAdapter(adapter);
        ordersListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the list itself, so it is the MyOrder the adapter holds at
                // that position.
                MyOrder order = (MyOrder) parent.getItemAtPosition(position);

                MyOrderActivity.show(getActivity(), order.getOrderId());
            }
        });

        // Called last, after the adapter exists, so a host reacting to it can call
        // showCachedOrders.
        if (fragmentListener != null) {
            fragmentListener.onOrdersFragmentViewCreated();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws at attach time if the host does not implement the listener.
        if (activity instanceof OnOrdersFragmentListener) {
            fragmentListener = (OnOrdersFragmentListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnOrdersFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        fragmentListener = null;
    }

    /**
     * Needs onViewCreated to have run first, because that is where the adapter is created. A null
     * result from the DAO leaves the current rows in place; any non-null list, even an empty one,
     * replaces them.
     */
    public void showCachedOrders() {
        List<MyOrder> orders = DAO.getOrders();

        if (orders != null) {
            adapter.setData(orders);
        }
    }
}
