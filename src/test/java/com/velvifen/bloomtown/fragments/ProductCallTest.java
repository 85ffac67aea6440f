/*
 * Checks what happens when a product's call button is tapped while the CALL_PHONE permission is
 * missing. startAndTapCall builds a fresh MainActivity, denies the permission, taps the button,
 * and confirms that only the permission was requested. Each test then sends the permission result
 * straight to the activity. A grant must lead to an ACTION_CALL intent to the shop's number, and a
 * refusal must show a toast and start no activity.
 */
package com.velvifen.bloomtown.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.activities.MainActivity;
import com.velvifen.bloomtown.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductCallTest {
    /**
     * The shadow of this Application records both the permission grants and the activities that
     * get started, so one field serves both tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void callButtonAsksForCallPhoneAndOnGrantCallsTheShop() {
        MainActivity main = startAndTapCall();
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The shadow grant is needed as well as the grant in the result array, because permission
        // checks read the shadow's state and ignore the array.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The permission request's own entry was already taken off the queue in startAndTapCall,
        // so the next started activity is the call.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:0035310000000", dial.getDataString());
    }

    @Test
    public void refusedCallPhoneShowsTheErrorAndCallsNobody() {
        MainActivity main = startAndTapCall();
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Call permission not granted. Cannot make the call.", ShadowToast.getTextOfLatestToast());
        // Null means nothing was started after the permission request.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Taps a product's call button without CALL_PHONE: only the permission is asked. */
    private MainActivity startAndTapCall() {
        AppHost.reset();
        MainActivity main = AppHost.start();
        // Denying the permission makes the tap take the permission-request path and not place the
        // call directly.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.product_call_btn).performClick();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // Robolectric records a permission request as a started activity. Taking it off the queue
        // here leaves the queue empty for the checks that follow.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        return main;
    }
}
