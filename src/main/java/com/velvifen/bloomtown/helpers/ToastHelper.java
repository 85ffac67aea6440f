/*
 * Shows toasts: errors stay on screen for the long duration and successes for the short one. The
 * resource-id and no-text variants only resolve their string from context and pass it on to the
 * String versions.
 */
package com.velvifen.bloomtown.helpers;

import android.content.Context;
import android.widget.Toast;

import com.velvifen.bloomtown.R;

/**
 * Short messages for the user: errors, successes and the plain "done" confirmation.
 */
public class ToastHelper {

    public static void showErrorToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showErrorToast(Context context, int messageResId) {
        showErrorToast(context, context.getString(messageResId));
    }

    public static void showSuccessToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showSuccessView(Context context) {
        showSuccessToast(context, context.getString(R.string.success));
    }
}
