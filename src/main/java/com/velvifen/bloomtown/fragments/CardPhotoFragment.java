/*
 * Shows a card photo from a URI passed to create, along with an editable message field, and
 * switches which of the two is visible. The URI travels in the fragment arguments and is put into
 * the saved state in onSaveInstanceState; onCreate picks it up before onCreateView loads it into
 * the ImageView. The message accessors and visibility toggles use views found in onCreateView, so
 * they must not be called before it has run.
 */
package com.velvifen.bloomtown.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.velvifen.bloomtown.R;

public class CardPhotoFragment extends Fragment{

    public static final String IMAGE_URI_ARG = "IMAGE_URI_ARG";

    private Uri mImageUri;

    private ImageView mPhoto;

    private EditText mMessage;

    /**
     * Stores the URI under IMAGE_URI_ARG in the arguments bundle, which onCreate reads whenever
     * the saved-state check does not pass.
     */
    public static Fragment create(Uri imageUri) {

        Fragment fragment = new CardPhotoFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable(IMAGE_URI_ARG, imageUri);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load image from saved bundle.
        if (savedInstanceState != null && savedInstanceState.getString(IMAGE_URI_ARG) != null) {
            mImageUri = savedInstanceState.getParcelable(IMAGE_URI_ARG);
        } else {
            // Needs the fragment to have been made through create; otherwise getArguments()
            // returns null.
            mImageUri = getArguments().getParcelable(IMAGE_URI_ARG);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_photo, null);

        mMessage = (EditText) view.findViewById(R.id.card_photo_message);
        mMessage.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mPhoto = (ImageView) view.findViewById(R.id.card_photo_image);

        // Clearing first makes the next call count as a change, since setImageURI does not reload
        // when given the URI it already holds.
        mPhoto.setImageURI(null);
        mPhoto.setImageURI(mImageUri);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Keep the image uri across recreation.
        outState.putParcelable(IMAGE_URI_ARG, mImageUri);

        super.onSaveInstanceState(outState);
    }

    public String getMessage() {
        return mMessage.getText().toString();
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }

    /**
     * Shows the message field and removes the photo from layout; hideMessage does the reverse, so
     * only one of the two is visible at a time.
     */
    public void showMessage() {
        mMessage.setVisibility(View.VISIBLE);
        mPhoto.setVisibility(View.GONE);
    }

    public void hideMessage() {
        mMessage.setVisibility(View.GONE);
        mPhoto.setVisibility(View.VISIBLE);
    }
}
