/*
 * Lets the user view both sides of a card and write its message while ordering. A ViewPager holds
 * the front image from the order and a fixed back-of-card image. Flipping to the back shows the
 * message area, pre-filled from the current order, and flipping to the front hides it. Saving or
 * skipping copies the back page's text into the order through OrderListener, then moves on to
 * SenderFragment in order_container. Both listeners come from the host activity in onAttach.
 */
package com.velvifen.bloomtown.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.adapters.CardPagerAdapter;
import com.velvifen.bloomtown.helpers.FragmentHelper;
import com.velvifen.bloomtown.helpers.ImageHelper;
import com.velvifen.bloomtown.helpers.ToastHelper;
import com.velvifen.bloomtown.models.MyOrder;

import java.util.ArrayList;

public class MessageFragment extends BaseFragment {
    private BaseFragmentListener fragmentListener;
    private OrderListener orderListener;

    private CardPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TextView mCardLabel;

    public static MessageFragment newInstance() {
        return new MessageFragment();
    }

    @Override
    public View onCreateFragmentContentView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_message, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setToolbarLabelText(getResources().getString(R.string.message_label));
        showToolbarBackButton();
        showToolbarSkipButton();

        viewPager = (ViewPager) view.findViewById(R.id.message_card);
        ArrayList<Uri> cardImages = new ArrayList<Uri>();
        // Page 0 is the front, built from the order's image; page 1 is the back, a drawable turned
        // into a Uri. The handlers below rely on this order, reading the message from position 1.
        cardImages.add(orderListener.getOrderImage());
        cardImages.add(ImageHelper.getUriToResource(getActivity(), R.drawable.back_of_card));
        pagerAdapter = new CardPagerAdapter(getChildFragmentManager(), cardImages);
        viewPager.setAdapter(pagerAdapter);

        mCardLabel = (TextView) view.findViewById(R.id.message_card_label);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // getRegisteredFragment may return null for a page whose fragment is not
                // registered yet, hence the null checks below.
                CardPhotoFragment fragment = pagerAdapter.getRegisteredFragment(position);

                // The label names the side shown: card_front for position 0 and card_back for any
                // other position.
                if (position == 0) {
                    mCardLabel.setText(R.string.card_front);

                    if (fragment != null) {
                        fragment.hideMessage();
                    }
                } else {
                    mCardLabel.setText(R.string.card_back);

                    if (fragment != null) {
                        // The page is filled from the order only while it has no text, so anything
                        // the user typed survives repeated flips. For example, if the order's
                        // message is "Happy birthday" and the page is empty, flipping to the back
                        // sets "Happy birthday" and shows it.
                        if (TextUtils.isEmpty(fragment.getMessage())) {
                            MyOrder order = orderListener.getOrder();

                            fragment.setMessage(order.getMessage());
                        }

                        fragment.showMessage();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        //////////////////////
        // SET MESSAGE BUTTON
        //////////////////////
        view.findViewById(R.id.message_save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the back page directly. Save is refused with an error toast while its
                // message is empty; otherwise the order is fetched, updated and handed back
                // through setOrder before navigating.
                CardPhotoFragment fragment = pagerAdapter.getRegisteredFragment(1);

                if (TextUtils.isEmpty(fragment.getMessage())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_message_empty);
                } else {
                    MyOrder orderModel = orderListener.getOrder();
                    orderModel.setMessage(fragment.getMessage());
                    orderListener.setOrder(orderModel);

                    FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(), SenderFragment.newInstance(), R.id.order_container, true);
                }
            }
        });

        // Set listener
        setToolbarBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fragmentListener != null) {
                    fragmentListener.onBackButtonClicked();
                }
            }
        });

        // Unlike save, skip does not check for empty text; whatever the back page holds, including
        // nothing, is stored on the order.
        setToolbarSkipButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CardPhotoFragment fragment = pagerAdapter.getRegisteredFragment(1);
                MyOrder orderModel = orderListener.getOrder();
                orderModel.setMessage(fragment.getMessage());
                orderListener.setOrder(orderModel);

                FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(), SenderFragment.newInstance(), R.id.order_container, true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume returns the card to its front side.
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Each listener is set only if the host implements that interface; otherwise the field
        // stays null.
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
