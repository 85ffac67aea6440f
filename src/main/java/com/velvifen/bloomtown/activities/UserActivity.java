/*
 * Hosts one account-related screen chosen by an integer page id. show() packs the id into the
 * launching Intent and then calls the slide animation, and onCreate reads the id back, sets a
 * label and places the matching fragment in the user container. Back handling first pops this
 * activity's fragment back stack and finishes the activity only when nothing was popped. Fragments
 * reach that same path through onBackButtonClicked.
 */
package com.velvifen.bloomtown.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.fragments.BaseFragment;
import com.velvifen.bloomtown.fragments.ChangeEmailFragment;
import com.velvifen.bloomtown.fragments.ChangePasswordFragment;
import com.velvifen.bloomtown.fragments.CurrentCardFragment;
import com.velvifen.bloomtown.fragments.SignInFragment;

public class UserActivity extends BaseActivity implements BaseFragment.BaseFragmentListener {
    /**
     * Page ids travel in the USER_PAGE_ID extra, and onCreate compares them with these values one
     * by one.
     */
    public static final int PAGE_CHANGE_EMAIL = 0;
    public static final int PAGE_CHANGE_PASSWORD = 1;
    public static final int PAGE_REAUTHENTICATE = 2;
    public static final int PAGE_SIGNIN = 3;
    public static final int PAGE_CURRENT_CARD = 4;

    public static final String USER_PAGE_ID = "USER_PAGE_ID";

    private int mPageId;

    public static void show(Activity context, int pageId) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra(USER_PAGE_ID, pageId);

        context.startActivity(intent);
        animationRightToLeft(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        hideToolbar();
        // A missing extra defaults to 0, which opens the change-email page. An id that matches no
        // branch sets no label or fragment.
        mPageId = getIntent().getIntExtra(USER_PAGE_ID, 0);

        if (mPageId == PAGE_CHANGE_EMAIL) {
            setLabel(getResources().getString(R.string.change_email_label));
            setFragment(ChangeEmailFragment.newInstance(), R.id.user_container);
        } else if (mPageId == PAGE_CHANGE_PASSWORD) {
            setLabel(getResources().getString(R.string.change_password_label));
            setFragment(ChangePasswordFragment.newInstance(), R.id.user_container);
        } else if (mPageId == PAGE_SIGNIN) {
            setLabel(getResources().getString(R.string.signin_label));
            // Sign-in is the only page whose factory takes an argument, the profile launch type.
            setFragment(SignInFragment.newInstance(SignInFragment.LAUNCH_TYPE_PROFILE), R.id.user_container);
        } else if (mPageId == PAGE_CURRENT_CARD) {
            setLabel(getResources().getString(R.string.current_card_label));
            setFragment(CurrentCardFragment.newInstance(), R.id.user_container);
        }
    }

    @Override
    public void onBackPressed() {
        // popBackStackImmediate returns true only when a transaction was popped. A back press
        // therefore unwinds fragments stacked on top first, and closes the activity only once the
        // stack is empty.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            getSupportFragmentManager().findFragmentById(R.id.container);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackButtonClicked() {
        onBackPressed();
    }
}
