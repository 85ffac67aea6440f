/*
 * Hosts a three-page ViewPager (orders, products, profile) with a tab bar of three buttons and
 * icons, and keeps the icon highlight, toolbar and system bar in step with the selected page.
 * Every page selection runs the same routine, whether it comes from the start page, a swipe or a
 * tab click: set the toolbar label, call the matching show method, and for orders or profile ask
 * that child page to refresh. The host activity must implement OnMainFragmentListener, which
 * receives the system bar show and hide requests. On create and on destroy the fragment records
 * and then clears itself through PreferencesHelper.
 */
package com.velvifen.bloomtown.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.adapters.MainViewPagerAdapter;
import com.velvifen.bloomtown.helpers.PreferencesHelper;

public class MainFragment extends BaseFragment {
    /**
     * These indexes serve as ViewPager positions and as slots in imageViews and buttonView, so
     * they must stay 0 to 2 and match the adapter's page order.
     */
    public static final int PAGE_ORDERS = 0;
    public static final int PAGE_PRODUCTS = 1;
    public static final int PAGE_PROFILE = 2;
    /**
     * Set only by newInstance and read once in onViewCreated to choose the first page and its
     * setup.
     */
    public int mStartPage;

    private OnMainFragmentListener fragmentListener;

    private MainViewPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    /**
     * Both arrays are filled in onViewCreated and indexed by the PAGE_ constants; the show methods
     * assume all three slots are set.
     */
    private ImageView[] imageViews = new ImageView[3];
    private View[] buttonView = new View[3];

    public static MainFragment newInstance(int startPage) {
        MainFragment fragment = new MainFragment();
        fragment.mStartPage = startPage;

        return fragment;
    }

    /**
     * The host activity must implement this, and onAttach enforces it.
     */
    public interface OnMainFragmentListener {
        void onHideSystemBar();
        void onShowSystemBar();
        void onListenerUpdateOrdersView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes this class's name to PreferencesHelper.setLastFragment; onDestroy calls
        // deleteFragment to clear it.
        PreferencesHelper.setLastFragment(getActivity(), MainFragment.class.getName());
    }

    @Override
    public View onCreateFragmentContentView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_main, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageViews[PAGE_ORDERS] = (ImageView) view.findViewById(R.id.main_orders_img);
        imageViews[PAGE_PRODUCTS] = (ImageView) view.findViewById(R.id.main_products_img);
        imageViews[PAGE_PROFILE] = (ImageView) view.findViewById(R.id.main_profile_img);

        buttonView[PAGE_ORDERS] = view.findViewById(R.id.main_orders_btn);
        buttonView[PAGE_PRODUCTS] = view.findViewById(R.id.main_products_btn);
        buttonView[PAGE_PROFILE] = view.findViewById(R.id.main_profile_btn);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        pagerAdapter = new MainViewPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The page change listener is added below, after this call, so the switch that follows
        // sets up the start page by hand instead of relying on onPageSelected. For example,
        // newInstance(PAGE_PROFILE) sets the profile label, highlights the profile icon and asks
        // the profile page to update. A start value outside 0 to 2 hits the default case and skips
        // setup.
        viewPager.setCurrentItem(mStartPage);

        switch (mStartPage) {
            case PAGE_ORDERS:
                setToolbarLabelText(getString(R.string.orders_label));
                showOrders();
                callShowCachedOrders();
                break;
            case PAGE_PRODUCTS:
                setToolbarLabelText("");
                showProducts();
                break;
            case PAGE_PROFILE:
                setToolbarLabelText(getString(R.string.profile_label));
                showProfile();
                callUpdateItems();

                break;
            default:
                break;
        }

        // Only onPageSelected does any work, and it repeats the start-page switch for each later
        // page change.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                Log.i("PAGES", String.valueOf(position));

                switch (position) {
                    case PAGE_ORDERS:
                        setToolbarLabelText(getString(R.string.orders_label));
                        showOrders();
                        callShowCachedOrders();
                        break;
                    case PAGE_PRODUCTS:
                        setToolbarLabelText("");
                        showProducts();
                        break;
                    case PAGE_PROFILE:
                        setToolbarLabelText(getString(R.string.profile_label));

                        showProfile();
                        callUpdateItems();

                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Tab clicks only move the pager; the label, icons and child refresh then follow from
        // onPageSelected.
        buttonView[PAGE_ORDERS].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(PAGE_ORDERS);
            }
        });
        buttonView[PAGE_PRODUCTS].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(PAGE_PRODUCTS);
            }
        });
        buttonView[PAGE_PROFILE].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(PAGE_PROFILE);
            }
        });
    }

    /**
     * Each show method highlights one icon with its pink drawable and resets the other two. Orders
     * and profile show the toolbar and system bar; products hides both. After onDetach the
     * listener is null, so the bar request is skipped.
     */
    private void showOrders() {
        showToolbar();
        if (fragmentListener != null) {
            fragmentListener.onShowSystemBar();
        }
        imageViews[PAGE_ORDERS].setImageResource(R.drawable.orders_pink);
        imageViews[PAGE_PRODUCTS].setImageResource(R.drawable.flowers);
        imageViews[PAGE_PROFILE].setImageResource(R.drawable.profile);
    }

    private void showProducts() {
        hideToolbar();
        if (fragmentListener != null) {
            fragmentListener.onHideSystemBar();
        }
        imageViews[PAGE_ORDERS].setImageResource(R.drawable.orders);
        imageViews[PAGE_PRODUCTS].setImageResource(R.drawable.flowers_pink);
        imageViews[PAGE_PROFILE].setImageResource(R.drawable.profile);
    }

    private void showProfile() {
        showToolbar();
        if (fragmentListener != null) {
            fragmentListener.onShowSystemBar();
        }
        imageViews[PAGE_ORDERS].setImageResource(R.drawable.orders);
        imageViews[PAGE_PRODUCTS].setImageResource(R.drawable.flowers);
        imageViews[PAGE_PROFILE].setImageResource(R.drawable.profile_pink);
    }

    /**
     * Moves the pager and also applies the orders look directly; unlike onPageSelected, it does
     * not call callShowCachedOrders itself.
     */
    public void showOrdersFragment() {
        viewPager.setCurrentItem(PAGE_ORDERS);
        showOrders();
    }

    public void showProductsFragment() {
        viewPager.setCurrentItem(PAGE_PRODUCTS);
        showProducts();
    }

    public void callShowCachedOrders() {
        // Looks up the child by the "android:switcher:<pager id>:<position>" tag that
        // FragmentPagerAdapter gives its page fragments. It finds the orders page only if the
        // adapter uses that scheme and the page already exists; otherwise nothing happens.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + PAGE_ORDERS);
        if (fragment != null && fragment instanceof OrdersFragment) {

            ((OrdersFragment) fragment).showCachedOrders();
        }
    }

    public void callUpdateItems() {
        // Uses the same tag lookup for the profile page at position 2; if no fragment is found, or
        // it is another type, no update happens.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + PAGE_PROFILE);
        if (fragment != null && fragment instanceof ProfileFragment) {

            ((ProfileFragment) fragment).updateItems();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time, so later listener calls never reach a host of the wrong type.
        if (activity instanceof OnMainFragmentListener) {
            fragmentListener = (OnMainFragmentListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnMainFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that the show methods stop calling a detached activity.
        fragmentListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        PreferencesHelper.deleteFragment(getActivity());
    }

}
