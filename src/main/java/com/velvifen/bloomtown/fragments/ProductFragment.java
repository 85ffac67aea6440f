/*
 * Shows one product as a page in the products pager. onCreate takes the product id from saved
 * state or from the fragment arguments. onViewCreated loads the product through DAO and sizes the
 * image to the screen. It then loads the product's image file from app-private storage with
 * Picasso and wires buttons to order, call and step the enclosing ViewPager. Calling needs the
 * CALL_PHONE permission, so onCall may ask for it first, and onRequestPermissionsResult runs
 * onCall again once it is granted.
 */
package com.velvifen.bloomtown.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.activities.MainActivity;
import com.velvifen.bloomtown.activities.OrderActivity;
import com.velvifen.bloomtown.dao.DAO;
import com.velvifen.bloomtown.helpers.ToastHelper;
import com.velvifen.bloomtown.models.MyOrder;
import com.velvifen.bloomtown.models.Product;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ProductFragment extends Fragment {

    /**
     * Bundle key that onCreate reads from both the saved instance state and the fragment
     * arguments.
     */
    public static final String PRODUCT_ID_ARG =
            "PRODUCT_ID_ARG";

    private TextView mProductDesc;
    private ImageView mProductImage;
    private ImageView mProductSwipeLeft;
    private ImageView mProductSwipeRight;

    private Product mProduct;
    private String mProductId;

    /**
     * Stores the product id as an argument, which is where onCreate looks when saved state has no
     * id.
     */
    public static Fragment create(String productId) {
        Fragment fragment = new ProductFragment();
        Bundle args = new Bundle();
        args.putString(PRODUCT_ID_ARG, productId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment ProductFragment.
     */
    public static ProductFragment newInstance() {
        ProductFragment fragment = new ProductFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null id in saved state wins; otherwise the id comes from the arguments set by
        // create.
        if(savedInstanceState != null && savedInstanceState.getString(PRODUCT_ID_ARG) != null) {
            mProductId = savedInstanceState.getString(PRODUCT_ID_ARG);
        } else {
            mProductId = getArguments().getString(PRODUCT_ID_ARG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_product, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The product is looked up on every view creation, and the listeners below read it through
        // this field and mProductId.
        mProduct = DAO.getProduct(mProductId);
        mProductDesc = (TextView) view.findViewById(R.id.product_desc);
        mProductImage = (ImageView) view.findViewById(R.id.product_image);
        mProductSwipeRight = (ImageView) view.findViewById(R.id.product_swipe_right);
        mProductSwipeLeft = (ImageView) view.findViewById(R.id.product_swipe_left);

        // set imageview size to the full screen width and 65% of the screen height
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mProductImage.getLayoutParams().width = size.x;
        // Multiplying before dividing keeps integer precision, e.g. a 1080x1920 screen gives width
        // 1080 and height (1920*65)/100 = 1248.
        mProductImage.getLayoutParams().height = ((size.y*65)/100);

        // set imageview bitmap - using Picasso lib.
        ContextWrapper cw = new ContextWrapper(getActivity());
        // The file name is whatever follows the last '/' in the photo path, so "a/b/roses.jpg"
        // gives "roses.jpg". A path without '/' is used whole, because lastIndexOf returns -1 and
        // -1 + 1 = 0. A product without a photo path is read as "", so no photo loads for it.
        String photo = mProduct.getPhoto() == null ? "" : mProduct.getPhoto();
        String imageName = photo.substring(photo.lastIndexOf('/') + 1);
        // getDir returns the app-private directory named "imageDir", creating it if absent, and
        // the image file is expected to sit directly inside it.
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File productImage = new File(directory, imageName);
        // fit() waits until the view has been measured and centerInside() then scales the image to
        // lie wholly inside it.
        Picasso.with(getContext())
                .load(productImage)
                .centerInside()
                .fit()
                .into(mProductImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The swipe arrows become visible only after the image loads. On error
                        // they keep whatever visibility the layout gave them.
                        mProductSwipeLeft.setVisibility(View.VISIBLE);
                        mProductSwipeRight.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {

                    }
                });

        mProductDesc.setText(mProduct.getDesc());

        // Set the click listener for the send button
        view.findViewById(R.id.product_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order is passed on only when the host is MainActivity, so from any other
                // host OrderActivity gets null.
                MyOrder order = null;
                Activity activity = getActivity();
                if (activity instanceof MainActivity) {
                    order = ((MainActivity) activity).getOrder();
                }
                OrderActivity.show(getActivity(), mProductId, "", order);
            }
        });

        // Set the click listener for the call button
        view.findViewById(R.id.product_call_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCall();
            }
        });

        // Set the click listener for the swipe left image
        view.findViewById(R.id.product_swipe_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager is looked up in the host activity by id on every click, so the host
                // layout must contain products_viewpager.
                ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.products_viewpager);
                viewPager.setCurrentItem(viewPager.getCurrentItem()-1);
            }
        });

        // Set the click listener for the swipe right image
        view.findViewById(R.id.product_swipe_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.products_viewpager);
                viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private static final String BLOOMTOWN_PHONE_NUMBER = "tel:0035310000000";
    /**
     * Request code that ties requestPermissions in onCall to the matching case in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_CALL = 12;

    /**
     * If the permission is missing, this only asks for it. The call itself is placed on the second
     * pass, when onRequestPermissionsResult calls back in after a grant.
     */
    public void onCall() {

        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CALL_PHONE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // permission to make calls is not granted
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                    REQUEST_CALL);
        } else {
            // permission to make calls is already granted
            // place the call
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse(BLOOMTOWN_PHONE_NUMBER));
            startActivity(callIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CALL:
                // An empty result array, as when the request is interrupted, counts as a denial
                // and shows the error toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onCall();
                } else {
                    ToastHelper.showErrorToast(getActivity(), "Call permission not granted. Cannot make the call.");
                }
            // The REQUEST_CALL case has no break and falls through to here, which only leaves the
            // switch.
            default:
                break;
        }
    }
}
