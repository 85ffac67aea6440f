/*
 * Abstract fragment that places each subclass's content view inside a shared layout that has a
 * toolbar. It offers helpers to show or hide that toolbar, set its label, and reveal and wire its
 * back, close and skip buttons. onCreateView inflates the shared layout, puts the view from
 * onCreateFragmentContentView into its content frame, then caches the toolbar widgets. The helpers
 * use those cached fields, so they work only after onCreateView has run. Two nested interfaces
 * describe what a host activity provides: a back-button callback, and access to the order being
 * built along with its user data, card and image.
 */
package com.velvifen.bloomtown.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.models.MyOrder;

import io.card.payment.CreditCard;

import java.util.Map;

public abstract class BaseFragment extends Fragment {

    private Toolbar toolbar;
    private TextView toolbarLabel, toolbarSkipBtn;
    private ImageView toolbarBackBtn, toolbarCloseBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout attributes are not resolved against
        // the container.
        RelativeLayout fullLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_base, null);
        FrameLayout contentLayout = (FrameLayout) fullLayout.findViewById(R.id.content_layout);
        // The subclass's view must be non-null, since addView rejects null. It is added before the
        // toolbar fields are looked up.
        contentLayout.addView(onCreateFragmentContentView());

        initializeToolbar(fullLayout);

        return fullLayout;
    }

    private void initializeToolbar(View v) {
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbarLabel = (TextView) toolbar.findViewById(R.id.base_toolbar_label);
        toolbarBackBtn = (ImageView) toolbar.findViewById(R.id.base_toolbar_btn_back);
        toolbarCloseBtn = (ImageView) toolbar.findViewById(R.id.base_toolbar_btn_close);
        toolbarSkipBtn = (TextView) toolbar.findViewById(R.id.base_toolbar_btn_skip);
    }

    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
    }

    public void hideToolbar() {
        toolbar.setVisibility(View.GONE);
    }

    public void setToolbarLabelText(String text) {
        toolbarLabel.setText(text);
    }

    public void showToolbarBackButton() {
        toolbarBackBtn.setVisibility(View.VISIBLE);
    }

    public void setToolbarBackButtonOnClickListener(View.OnClickListener listener) {
        toolbarBackBtn.setOnClickListener(listener);
    }

    public void showToolbarCloseButton() {
        toolbarCloseBtn.setVisibility(View.VISIBLE);
    }

    public void setToolbarCloseButtonOnClickListener(View.OnClickListener listener) {
        toolbarCloseBtn.setOnClickListener(listener);
    }

    public void showToolbarSkipButton() {
        toolbarSkipBtn.setVisibility(View.VISIBLE);
    }

    public void setToolbarSkipButtonOnClickListener(View.OnClickListener listener) {
        toolbarSkipBtn.setOnClickListener(listener);
    }

    /**
     * Called from onCreateView to supply the screen-specific view placed in the content frame.
     */
    public abstract View onCreateFragmentContentView();

    public interface BaseFragmentListener {
        void onBackButtonClicked();
    }

    /**
     * Implemented by the host activity, which holds the order, user data, scanned card and image
     * for the fragments that read and update them.
     */
    public interface OrderListener {
        MyOrder getOrder();
        void setOrder(MyOrder order);
        Map<String, String> getUserData();
        void setUser(Map<String, String> user);
        CreditCard getCreditCard();
        void setCreditCard(CreditCard creditCard);
        Uri getOrderImage();
        void setOrderImage(Uri uri);
    }

}
