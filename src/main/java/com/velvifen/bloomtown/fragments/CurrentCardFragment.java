/*
 * Shows the user's saved payment cards and marks the default one. It first loads the user record,
 * then, inside that callback, loads the cards for the record's "stripe" customer id. A progress
 * dialog shown when the view is created stays up across both requests and is dismissed by
 * whichever callback ends the chain. Card rows report back through OnCardListener, either to open
 * the editor or to make a card primary. Both actions, like the change-card button, depend on
 * mUserData and customerId having been filled by a successful load.
 */
package com.velvifen.bloomtown.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.adapters.CardsAdapter;
import com.velvifen.bloomtown.helpers.FragmentHelper;
import com.velvifen.bloomtown.helpers.ToastHelper;
import com.velvifen.bloomtown.loaders.Backend;
import com.stripe.model.Card;

import java.util.ArrayList;
import java.util.Map;

public class CurrentCardFragment extends BaseFragment implements CardsAdapter.OnCardListener {
    // Views
    private TextView mCard;
    private ListView cardsList;

    // Adapters
    private CardsAdapter cardsAdapter;

    // Data
    private ArrayList<Card> cards;
    private Map<String, String> mUserData;
    /**
     * Taken from the "stripe" entry of the user data. It stays null until loadUser succeeds, and
     * onMakePrimaryClicked passes it on as it is.
     */
    private String customerId;

    private ProgressDialogFragment pdf;

    /**
     * Set in onAttach only when the host activity implements BaseFragmentListener; otherwise the
     * toolbar back button does nothing.
     */
    private BaseFragmentListener fragmentListener;

    public CurrentCardFragment() {
        // Required empty public constructor
    }

    public static CurrentCardFragment newInstance() {
        CurrentCardFragment fragment = new CurrentCardFragment();
        return fragment;
    }

    @Override
    public View onCreateFragmentContentView() {
        return getActivity().getLayoutInflater().inflate(
                R.layout.fragment_current_card, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Toolbar
        showToolbarBackButton();
        setToolbarLabelText(getResources().getString(R.string.current_card_label));

        // Progress Dialog Fragment
        pdf = new ProgressDialogFragment();
        // Shown before any request starts. The cards success, cards error and user error callbacks
        // each dismiss it, so each path out of the load chain closes it.
        pdf.show(getActivity().getSupportFragmentManager(), "");

        // Card
        mCard = (TextView) view.findViewById(R.id.current_card_card);

        // Handle change card click
        view.findViewById(R.id.change_card_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores clicks that come before loadUser has succeeded, or from a user record
                // without a customer id.
                if ((mUserData != null) && (mUserData.get("stripe") != null)) {
                    FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(),
                            NewCardFragment.newInstance(mUserData),
                            R.id.user_container, true);
                }
            }
        });

        // Handle back
        setToolbarBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fragmentListener != null)
                    fragmentListener.onBackButtonClicked();
            }
        });

        // Card List
        cardsList = (ListView) view.findViewById(R.id.cardsList);

        Backend.loadUser(new Backend.LoadUserCallback() {
            @Override
            public void onSuccess(Map<String, String> userData) {
                mUserData = userData;

                // The user record holds only the last four digits of the default card, and they
                // are shown masked; for example "1234" becomes "**** **** **** 1234". Without a
                // "card" entry the text view keeps its layout text.
                final String defaultCard = userData.get("card");
                if (defaultCard != null)
                    mCard.setText("**** **** **** " + defaultCard);

                customerId = mUserData.get("stripe");

                // Get and show cards
                Backend.getCards(customerId, new Backend.GetCardsCallback() {
                    @Override
                    public void onSuccess(ArrayList<Card> cards) {
                        pdf.dismiss();

                        CurrentCardFragment.this.cards = cards;
                        // defaultCard is passed so the adapter can tell which row is the current
                        // default, by its last four digits.
                        cardsAdapter = new CardsAdapter(getActivity(), cards, defaultCard, CurrentCardFragment.this);

                        cardsList.setAdapter(cardsAdapter);
                        cardsAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(String error) {
                        pdf.dismiss();
                        ToastHelper.showErrorToast(getActivity(), error);
                    }
                });
            }

            @Override
            public void onError(String error) {
                pdf.dismiss();

                ToastHelper.showErrorToast(getActivity(), error);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof BaseFragment.BaseFragmentListener)
            this.fragmentListener = (BaseFragment.BaseFragmentListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onEditClicked(Card card) {
        // Passes the loaded user data along because the editor reads the "stripe" customer id from
        // it when saving.
        FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(),
                EditCardFragment.newInstance(mUserData, card),
                R.id.user_container, true);
    }

    @Override
    public void onMakePrimaryClicked(final Card card, View separator, Button bPrimary) {
        Backend.stripeUpdatePrimaryCard(customerId, card, new Backend.StripeUpdateCustomerCallback() {
            @Override
            public void onSuccess() {
                // Update UI
                cardsAdapter.defaultCardLast4 = card.getLast4();
                mCard.setText("**** **** **** " + card.getLast4());

                cardsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String error) {
                // No progress dialog is shown for this request, so the error path only needs a
                // toast.
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
