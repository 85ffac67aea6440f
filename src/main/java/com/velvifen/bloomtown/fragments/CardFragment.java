package com.velvifen.bloomtown.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.helpers.FragmentHelper;
import com.velvifen.bloomtown.helpers.ImageHelper;
import com.velvifen.bloomtown.helpers.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Lets the user pick the card image in one of three ways: the camera, the photo library or the
 * bundled card drawable. The choice is stored on the host's order through OrderListener before
 * moving on to MessageFragment.
 */
public class CardFragment extends BaseFragment {

    // File the camera writes the photo to
    private File photoFile;

    /**
     * Same value as Activity.RESULT_OK (-1), so it can be compared directly with resultCode.
     */
    private final int RESULT_OK = -1;
    /**
     * These codes serve both as activity request codes and as permission request codes.
     * onActivityResult and onRequestPermissionsResult switch on the same values, so the two codes
     * must stay distinct.
     */
    private final int REQUEST_CAMERA = 10;
    private final int REQUEST_LIBRARY = 11;

    private BaseFragmentListener fragmentListener;

    private OrderListener orderListener;

    public CardFragment() {
        // Required empty public constructor
    }

    public static CardFragment newInstance() {
        return new CardFragment();
    }

    @Override
    public View onCreateFragmentContentView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_card, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarLabelText(getResources().getString(R.string.card_label));
        showToolbarBackButton();

        view.findViewById(R.id.card_camera_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera path needs storage as well as camera permission, because the capture
                // is written to a file, read back, and written again as a new file.
                if(ImageHelper.checkPermissionStorage(getActivity()) && ImageHelper.checkPermissionCamera(getActivity())) {
                    takePhoto();
                } else {
                    requestPermission(REQUEST_CAMERA);
                }
            }
        });

        view.findViewById(R.id.card_library_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The library path only reads an image, so storage permission is enough.
                if(ImageHelper.checkPermissionStorage(getActivity())) {
                    choosePhotoFromLibrary();
                } else {
                    requestPermission(REQUEST_LIBRARY);
                }
            }
        });

        // The bundled drawable needs no permission. This handler and takePhoto use orderListener
        // without a null check, so the host must implement OrderListener.
        view.findViewById(R.id.card_bloomtown_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set the order image
                orderListener.setOrderImage(ImageHelper.getUriToResource(CardFragment.this.getActivity(), R.drawable.card));

                // Start Message Fragment
                FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(), MessageFragment.newInstance(), R.id.order_container, true);
            }
        });

        setToolbarBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fragmentListener != null) {
                    fragmentListener.onBackButtonClicked();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Each listener is set only when the host implements it. Otherwise it stays null.
        if(activity instanceof BaseFragmentListener) {
            fragmentListener = (BaseFragmentListener) activity;
        }

        if (activity instanceof OrderListener) {
            this.orderListener = (OrderListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The output URI is stored on the order before the camera starts. onActivityResult reads the
     * path back from orderListener.getOrderImage() rather than from the result intent or from
     * photoFile.
     */
    private void takePhoto() {
        // Make the intent
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Generate the photo file
        photoFile = ImageHelper.generateImageFile();

        // Get the file path
        Uri filePath = Uri.fromFile(photoFile);

        // Put the output
        orderListener.setOrderImage(filePath);
        // With EXTRA_OUTPUT the camera writes the image to this file, so the file path is the only
        // handle to the capture.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, filePath);

        // Open front camera
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // The front-camera hint uses a different extra key from LOLLIPOP_MR1 onward. A camera
            // app that ignores the key still captures normally.
            cameraIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
        } else {
            cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        }

        // Start the camera
        startActivityForResult(cameraIntent, REQUEST_CAMERA);

    }

    /**
     * The picked image's URI comes back in data.getData() and is stored on the order as returned,
     * without copying the image.
     */
    private void choosePhotoFromLibrary() {
        // Get the intent and get the image
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");

        // For the chooser
        Intent chooser = Intent.createChooser(intent, "Choose a photo");

        // Start the photo picker
        startActivityForResult(chooser, REQUEST_LIBRARY);
    }

    /**
     * Any result other than RESULT_OK does nothing here, so whatever takePhoto stored on the order
     * stays. A library result with null data also does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If the request was successful
        if (resultCode == RESULT_OK) {

            // Get the order image
            Uri imageUri = orderListener.getOrderImage();

            // Switch on request code
            switch (requestCode) {

                // If the request was from the camera
                case REQUEST_CAMERA:

                    // Load scaled image
                    Bitmap image = ImageHelper.decodeSampledBitmapFromPath(imageUri.getPath(), -1);

                    // If the image downscaled successfully
                    if(image != null) {

                        // Get new file
                        File newFile = ImageHelper.generateImageFile();

                        // The downscaled bitmap is saved as a new PNG, and the order is switched
                        // to that file. The original capture file is not deleted here. PNG is
                        // lossless, so the quality value 100 has no effect.
                        try {

                            // Create the stream
                            FileOutputStream fos = new FileOutputStream(newFile);

                            // Write to it
                            image.compress(Bitmap.CompressFormat.PNG, 100, fos);

                            // Close the stream
                            fos.close();

                            // Get new Uri
                            imageUri = Uri.fromFile(newFile);

                            // Pass it
                            orderListener.setOrderImage(imageUri);

                            // Start Message Fragment
                            FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(), MessageFragment.newInstance(), R.id.order_container, true);

                        } catch (IOException e) {
                            // On a write failure the order still points at the original capture
                            // file, and the flow does not advance.
                            ToastHelper.showErrorToast(this.getActivity(), "Saving image failed.");
                        }

                    } else {
                        // A null result from the downscale is reported to the user as
                        // out-of-memory.
                        ToastHelper.showErrorToast(this.getActivity(), "Out of memory, cannot process image.");
                    }

                    break;

                // If the request was from the photo library
                case REQUEST_LIBRARY:

                    // Check data
                    if (data != null) {

                        // Get the uri
                        imageUri = data.getData();

                        // Pass it
                        orderListener.setOrderImage(imageUri);

                        // Start Message Fragment
                        FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(), MessageFragment.newInstance(), R.id.order_container, true);


                    }

                    break;
            }
        }
    }

    /**
     * Requests a permission depending on where the method was called
     *
     * @param requestCode the request code of the button that asked
     */
    private void requestPermission(int requestCode) {

        // Switch on request code
        switch (requestCode) {

            // If request came from camera button
            case REQUEST_CAMERA:

                // Check permission storage
                if(ImageHelper.checkPermissionStorage(getActivity())) {

                    // Request permission camera
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);

                } else {

                    // Request both
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQUEST_CAMERA);

                }

                break;

            // If request came from library button
            case REQUEST_LIBRARY:

                // Request permission storage
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_LIBRARY);

                break;
        }

    }

    /**
     * The permission requests are the fragment's own, so their results come back here. The camera
     * request needs every entry granted, storage as well as CAMERA; the library request checks only
     * the first entry, READ_EXTERNAL_STORAGE.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResult) {

        // Switch on request code
        switch (requestCode) {

            // Camera was requested
            case REQUEST_CAMERA:

                // Permit camera only when every permission asked for was granted
                boolean granted = grantedResult.length > 0;
                for (int result : grantedResult) {
                    granted = granted && result == PackageManager.PERMISSION_GRANTED;
                }
                if (granted) {
                    // After a grant, the action the user tapped runs at once, so no second tap is
                    // needed.
                    ToastHelper.showSuccessToast(this.getActivity(), "Permission Granted, now you can use the camera.");

                    // Take the photo
                    takePhoto();

                } else {
                    ToastHelper.showErrorToast(this.getActivity(), "Permission Denial: can't use the camera.");
                }

                break;

            // Library was requested
            case REQUEST_LIBRARY:

                // Permit library
                if (grantedResult.length > 0 && grantedResult[0] == PackageManager.PERMISSION_GRANTED) {
                    ToastHelper.showSuccessToast(this.getActivity(), "Permission Granted, now you can use the photo library.");

                    // Choose a photo from the library
                    choosePhotoFromLibrary();

                } else {
                    ToastHelper.showErrorToast(this.getActivity(), "Permission Denial: can't use the photo library");
                }

                break;
        }
    }
}
