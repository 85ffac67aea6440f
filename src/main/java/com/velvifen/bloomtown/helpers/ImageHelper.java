package com.velvifen.bloomtown.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;

/**
 * Permission checks, image files and scaled decoding for the card photo.
 */
public class ImageHelper {

    /**
     * Longest side, in pixels, that decodeSampledBitmapFromPath aims for when given -1.
     */
    private static final int DEFAULT_MAX_SIZE = 1024;

    private static int fileCount = 0;

    public static boolean checkPermissionStorage(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkPermissionCamera(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A new, not yet existing file in the shared pictures folder.
     */
    public static File generateImageFile() {
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Bloomtown");
        directory.mkdirs();
        return new File(directory, "card_" + System.currentTimeMillis() + "_" + (fileCount++) + ".png");
    }

    /**
     * Decodes the image at path, halving its size until its longest side fits maxSize (-1 for the
     * default). Null when the file can't be decoded.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int maxSize) {
        if (maxSize == -1) {
            maxSize = DEFAULT_MAX_SIZE;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Uri getUriToResource(Context context, int resId) {
        Resources resources = context.getResources();
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + resources.getResourcePackageName(resId)
                + "/" + resources.getResourceTypeName(resId) + "/" + resources.getResourceEntryName(resId));
    }
}
