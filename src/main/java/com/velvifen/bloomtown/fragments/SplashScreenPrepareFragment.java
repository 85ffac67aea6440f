/*
 * Inflates fragment_splash_screen_prepare into its container and holds no other logic or state;
 * the loading it stands for is driven from outside, and newInstance simply calls the empty
 * constructor.
 */
package com.velvifen.bloomtown.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvifen.bloomtown.R;

/**
 * Shown after the splash design while the products and their photos load.
 */
public class SplashScreenPrepareFragment extends Fragment {

    public static SplashScreenPrepareFragment newInstance() {
        return new SplashScreenPrepareFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash_screen_prepare, container, false);
    }
}
