/*
 * Swaps one fragment for another in a given container view. Every animated public method only
 * picks four animation resources and passes them to the private setFragment, which builds one
 * transaction: custom animations, then replace, optionally a back-stack entry, then commit. The
 * plain public setFragment uses no animations and never adds to the back stack.
 */
package com.velvifen.bloomtown.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.velvifen.bloomtown.R;

/**
 * Replaces the fragment in a container, optionally animated and added to the back stack.
 */
public class FragmentHelper {

    public static void setFragment(FragmentManager fragmentManager, Fragment fragment, int layoutResId) {
        // commit() runs the change later on the main thread, and like any commit it throws if
        // called after the activity has saved its state.
        fragmentManager.beginTransaction().replace(layoutResId, fragment).commit();
    }

    public static void setFragmentWithLeftToRightAnimation(FragmentManager fragmentManager, Fragment fragment, int layoutResId, boolean addToBackStack) {
        // Forward uses the right-side enter and exit, while the pop pair used on back uses the
        // left-side ones, so going back plays in the opposite direction.
        setFragment(fragmentManager, fragment, layoutResId, addToBackStack,
                R.anim.activity_start_enter_right_side, R.anim.activity_start_exit_right_side,
                R.anim.activity_start_enter_left_side, R.anim.activity_start_exit_left_side);
    }

    public static void setFragmentWithRightToLeftAnimation(FragmentManager fragmentManager, Fragment fragment, int layoutResId, boolean addToBackStack) {
        // Mirror of the left-to-right variant: left-side animations going forward, right-side ones
        // on back.
        setFragment(fragmentManager, fragment, layoutResId, addToBackStack,
                R.anim.activity_start_enter_left_side, R.anim.activity_start_exit_left_side,
                R.anim.activity_start_enter_right_side, R.anim.activity_start_exit_right_side);
    }

    public static void setFragmentWithBottomToTopAnimation(FragmentManager fragmentManager, Fragment fragment, int layoutResId, boolean addToBackStack) {
        // Forward uses the start-bottom pair and back the finish-bottom pair.
        setFragment(fragmentManager, fragment, layoutResId, addToBackStack,
                R.anim.activity_start_enter_bottom, R.anim.activity_start_exit_bottom,
                R.anim.activity_finish_enter_bottom, R.anim.activity_finish_exit_bottom);
    }

    public static void setFragmentWithFadeAnimation(FragmentManager fragmentManager, Fragment fragment, int layoutResId, boolean addToBackStack) {
        // The same fade plays both forward and back.
        setFragment(fragmentManager, fragment, layoutResId, addToBackStack,
                R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
    }

    private static void setFragment(FragmentManager fragmentManager, Fragment fragment, int layoutResId, boolean addToBackStack,
                                    int enter, int exit, int popEnter, int popExit) {
        // setCustomAnimations has to come before replace, because animations apply only to
        // operations added after them in the transaction.
        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .setCustomAnimations(enter, exit, popEnter, popExit)
                .replace(layoutResId, fragment);
        if (addToBackStack) {
            // With a null name, the entry can be popped by back but not found by name.
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
