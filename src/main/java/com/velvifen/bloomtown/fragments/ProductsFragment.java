/*
 * Shows each product from DAO as a swipeable page, a ProductFragment built from that product's id,
 * then tells the hosting activity that the pager is ready. The host activity has to implement
 * OnProductsFragmentListener: onAttach stores it, onViewCreated calls it after setting the
 * adapter, and onDetach clears it.
 */
package com.velvifen.bloomtown.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.dao.DAO;
import com.velvifen.bloomtown.models.Product;

import java.util.List;

/**
 * Products page: a pager with one ProductFragment per stored product.
 */
public class ProductsFragment extends Fragment {

    /**
     * Set only between onAttach and onDetach and null otherwise, hence the check before calling
     * it.
     */
    private OnProductsFragmentListener fragmentListener;

    public static ProductsFragment newInstance() {
        return new ProductsFragment();
    }

    public interface OnProductsFragmentListener {
        void onProductsFragmentViewCreated();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_products, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read once for each created view and captured by the adapter, which takes the page count
        // and each page's product id from this list.
        final List<Product> products = DAO.getProducts();
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.products_viewpager);
        // The child fragment manager is used because the pages live inside this fragment;
        // FragmentStatePagerAdapter saves and drops pages that are off screen instead of keeping
        // them all alive.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return ProductFragment.create(products.get(position).getProductId());
            }

            @Override
            public int getCount() {
                return products.size();
            }
        });

        if (fragmentListener != null) {
            fragmentListener.onProductsFragmentViewCreated();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof OnProductsFragmentListener) {
            fragmentListener = (OnProductsFragmentListener) activity;
        } else {
            // Attaching to an activity without the listener fails at once instead of failing
            // later.
            throw new RuntimeException(activity.toString() + " must implement OnProductsFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentListener = null;
    }
}
