/*
 * Builds an untitled dialog with a transparent window background from the progress layout. Its
 * text label is made visible only when the fragment is shown under the tag
 * PROGRESS_BAR_SHOW_LABEL.
 */
package com.velvifen.bloomtown.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.velvifen.bloomtown.R;

/**
 * A {@link DialogFragment} showing a progress indicator.
 */
public class ProgressDialogFragment extends DialogFragment {

    /**
     * Tag to pass to show() when the progress label should be visible.
     */
    public static final String PROGRESS_BAR_SHOW_LABEL = "PROGRESS_BAR_SHOW_LABEL";
    private Dialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_progress, null);

        String tag = getTag();
        // Any other tag, including null or "", leaves the label with its visibility from the
        // layout.
        if(tag != null && tag.equals(PROGRESS_BAR_SHOW_LABEL)) {
            TextView progressLabel = (TextView) dialogView.findViewById(R.id.progress_bar_text);
            progressLabel.setVisibility(View.VISIBLE);
        }

        // The title feature has to be requested before setContentView, or the dialog raises an
        // error.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(dialogView);
        return dialog;
    }
}
