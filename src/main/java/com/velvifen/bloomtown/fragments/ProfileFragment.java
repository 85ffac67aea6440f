/*
 * Lists the profile options, choosing the signed-in or signed-out string array by whether
 * FirebaseAuth has a current user. Item clicks and the end of view creation go to the host through
 * OnProfileFragmentListener, which onAttach demands the host implement. onResume rebuilds the
 * items in the same adapter, so a sign-in change made elsewhere shows when the fragment returns.
 */
package com.velvifen.bloomtown.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.velvifen.bloomtown.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ProfileFragment extends Fragment {

    private OnProfileFragmentListener fragmentListener;
    /**
     * Created in onViewCreated and refilled by updateItems, so updateItems needs onViewCreated to
     * have run first.
     */
    private ArrayAdapter mArrayAdapter;

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment ProfileFragment.
     */
    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get user reference
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // setup array data
        String[] items = (user != null) ?
                getResources().getStringArray(R.array.profile_list_loggedin) :
                getResources().getStringArray(R.array.profile_list_loggedout);

        // Copied into an ArrayList because the adapter's clear and addAll in updateItems would
        // throw on the fixed-size list from Arrays.asList.
        ArrayList<String> data = new ArrayList<>(Arrays.asList(items));

        // setup array adapter and listviews
        mArrayAdapter = new ArrayAdapter(getActivity(), R.layout.item_fr_profile, R.id.profile_list_item_label, data);
        ListView lvProfile = (ListView) view.findViewById(R.id.profile_listview);
        lvProfile.setAdapter(mArrayAdapter);
        lvProfile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (fragmentListener != null) {
                    // Only the position is reported. Its meaning depends on which of the two
                    // string arrays is currently shown.
                    fragmentListener.onProfileListItemClick(position);
                }
            }
        });

        if (fragmentListener != null) {
            // Sent after the list and its adapter are in place, so the host can rely on them.
            fragmentListener.onProfileFragmentViewCreated();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateItems();
    }

    /**
     * Re-reads the sign-in state and replaces the adapter contents in place, so the ListView keeps
     * the same adapter.
     */
    public void updateItems() {

        // get user reference
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // setup array data
        String[] items = (user != null) ?
                getResources().getStringArray(R.array.profile_list_loggedin) :
                getResources().getStringArray(R.array.profile_list_loggedout);

        ArrayList<String> data = new ArrayList<>(Arrays.asList(items));
        mArrayAdapter.clear();
        mArrayAdapter.addAll(data);
        mArrayAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof OnProfileFragmentListener) {
            fragmentListener = (OnProfileFragmentListener) activity;
        } else {
            // A host without the listener interface fails at attach time rather than on the first
            // click.
            throw new RuntimeException(activity.toString() + " must implement OnProfileFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clicks arriving after detach reach no activity.
        fragmentListener = null;
    }

    public interface OnProfileFragmentListener {
        void onProfileFragmentViewCreated();
        void onProfileListItemClick(int position);
    }
}
