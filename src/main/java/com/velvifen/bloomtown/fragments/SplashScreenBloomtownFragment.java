/*
 * Shows the splash layout and, two seconds after each resume, tells the host activity through
 * SplashScreenBloomtownFragmentListener. onAttach requires the activity to implement that
 * interface and throws ClassCastException otherwise, and onDetach clears the reference again.
 */
package com.velvifen.bloomtown.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvifen.bloomtown.R;

/**
 * Fragment responsible for displaying the blooming design at the beginning of the app launch.
 */
public class SplashScreenBloomtownFragment extends Fragment {

    private SplashScreenBloomtownFragmentListener fragmentListener;

    /**
     * A single handler is kept so that onPause can cancel exactly what onResume posted; it is
     * bound to the Looper of the thread constructing the fragment.
     */
    private final Handler handler = new Handler();

    public static SplashScreenBloomtownFragment newInstance() {
        return new SplashScreenBloomtownFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash_screen_bloomtown, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The 2000 ms timer is posted on every onResume and removed on onPause, so returning to
        // this screen starts a fresh two-second wait.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The null check covers a callback arriving after onDetach has cleared the
                // listener.
                if (fragmentListener != null)
                    fragmentListener.onSplashScreenBloomtownTimeout();
            }
        }, 2000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing null removes every pending runnable and message on this handler, so leaving
        // before 2000 ms never fires the timeout.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof SplashScreenBloomtownFragmentListener) {
            fragmentListener = (SplashScreenBloomtownFragmentListener) activity;
        } else {
            // Throwing here stops an activity without the callback from ever hosting the splash.
            throw new ClassCastException(activity.toString() + " must implement SplashScreenFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentListener = null;
    }

    /**
     * Implemented by the host activity to move on when the splash time ends.
     */
    public interface SplashScreenBloomtownFragmentListener {
        void onSplashScreenBloomtownTimeout();
    }
}
