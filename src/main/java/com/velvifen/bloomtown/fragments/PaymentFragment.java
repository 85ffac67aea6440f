/*
 * Shows the current order's product and price, lets the user pick one of their saved cards and
 * enter a coupon, then charges the card and records the order. onStart loads the user record and
 * then that user's cards, which fills the card wheel. The coupon field recomputes the discount
 * held in couponAmountOff. The pay button runs payment(), which chains the charge, the order save,
 * the payment record, the image upload and the order update, each step starting only from the
 * previous step's success callback. The order, its image and the back action come from the hosting
 * activity through OrderListener and BaseFragmentListener, and one progress dialog created in
 * onStart is shown for remote steps and dismissed on every success end and every error.
 */
package com.velvifen.bloomtown.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.activities.MainActivity;
import com.velvifen.bloomtown.adapters.CardWheelAdapter;
import com.velvifen.bloomtown.dao.DAO;
import com.velvifen.bloomtown.helpers.FragmentHelper;
import com.velvifen.bloomtown.helpers.ToastHelper;
import com.velvifen.bloomtown.loaders.Backend;
import com.velvifen.bloomtown.models.MyOrder;
import com.velvifen.bloomtown.models.Payment;
import com.stripe.model.Card;
import com.stripe.model.Charge;
import com.stripe.model.Coupon;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

import kankan.wheel.widget.WheelView;

public class PaymentFragment extends BaseFragment {
    private BaseFragmentListener fragmentListener;
    private OrderListener orderListener;

    private TextView mProduct;
    private TextView mCard;
    private Button mPayButton;

    /**
     * Card chosen on the wheel; it stays null until the user picks one, and payment() then takes
     * the last four digits for the payment record from the user record instead.
     */
    private Card card;

    private EditText etCouponCode;
    private WheelView cardPicker;
    private Button bDoneCardPicker;
    private Button bChangeCard;
    private Button bAddCard;

    private MyOrder mOrder;
    /**
     * Discount in the same integer cents as the order amount. It is reset to 0 whenever the coupon
     * code is not exactly five characters, is invalid or fails to load, and payment() subtracts it
     * from the order amount.
     */
    private int couponAmountOff;
    private String originalOrderAmount;
    /**
     * Formatted base price with two decimals, e.g. order amount "1250" gives "12.50"; the
     * discounted price is shown on the button but is not stored in this field.
     */
    private String amount;

    /**
     * Shared progress dialog. onStart creates it after onViewCreated, so the click and coupon
     * listeners find it set by the time the user can trigger them.
     */
    private ProgressDialogFragment pdf;
    private LinearLayout cardPickerLayout;

    /**
     * User record from Backend.loadUser, null until that load succeeds. The keys read here are
     * "card" (last four digits) and "stripe" (the customer passed to getCards and stripeCharge).
     */
    private Map<String, String> mUserData;

    private CardWheelAdapter cardPickerAdapter;

    public static PaymentFragment newInstance() {
        return new PaymentFragment();
    }

    public PaymentFragment() {
        //required empty constructor
    }

    @Override
    public View onCreateFragmentContentView() {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_payment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setToolbarLabelText(getResources().getString(R.string.payment_label));
        showToolbarBackButton();

        mProduct = (TextView) view.findViewById(R.id.payment_product);
        mCard = (TextView) view.findViewById(R.id.payment_card);
        mPayButton = (Button) view.findViewById(R.id.payment_btn);
        etCouponCode = (EditText) view.findViewById(R.id.payment_coupon_code);

        // orderListener is dereferenced without a null check, so the host activity must implement
        // OrderListener.
        mOrder = orderListener.getOrder();

        DecimalFormat df =  new DecimalFormat("#.00");
        // Order amounts are integer cents held in a String; dividing by 100.0 and formatting with
        // "#.00" turns "1250" into "12.50".
        amount = df.format(Integer.valueOf(mOrder.getAmount()) / 100.0);
        mProduct.setText(mOrder.getProductName() + ": €" + amount);
        // Appends to whatever label the layout gives the button; the coupon watcher later rebuilds
        // the label from R.string.pay_button instead.
        mPayButton.setText(mPayButton.getText().toString() + amount);

        mPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // payment() dismisses this dialog on every outcome, including the branch taken
                // when no user record is loaded.
                pdf.show(getActivity().getSupportFragmentManager(), ProgressDialogFragment.PROGRESS_BAR_SHOW_LABEL);
                // Closes the card picker in case it is still open while the charge runs.
                cardPickerLayout.setVisibility(View.GONE);
                payment();
            }
        });

        setToolbarBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fragmentListener != null) {
                    fragmentListener.onBackButtonClicked();
                }
            }
        });

        cardPicker = (WheelView) view.findViewById(R.id.cardWheelView);
        bDoneCardPicker = (Button) view.findViewById(R.id.bDoneCardPicker);
        bChangeCard = (Button) view.findViewById(R.id.payment_change_card);
        bAddCard = (Button) view.findViewById(R.id.bAddCard);

        cardPickerLayout = (LinearLayout) view.findViewById(R.id.cardPickerLayout);
        setupCouponCode();
    }

    @Override
    public void onStart() {
        super.onStart();
        pdf = new ProgressDialogFragment();
        // The user record has to load first because the card list is requested with its "stripe"
        // value; both failure paths dismiss the dialog and show the error, and the wheel is then
        // never set up.
        pdf.show(getActivity().getSupportFragmentManager(), "");
        // Load the user's details, then their saved cards
        Backend.loadUser(new Backend.LoadUserCallback() {
            @Override
            public void onSuccess(Map<String, String> userData) {
                mUserData = userData;
                // If a credit card exists for this account, show last4 of card
                if(userData.get("card") != null) {
                    mCard.setText("**** **** **** " + userData.get("card"));
                }
                Backend.getCards(mUserData.get("stripe"), new Backend.GetCardsCallback() {
                    @Override
                    public void onSuccess(ArrayList<Card> cards) {
                        pdf.dismiss();
                        setupCardPicker(cards);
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

    private void setupCouponCode() {
        etCouponCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a five-character code triggers a lookup, so a lookup runs each time an edit
                // leaves exactly five characters; any other length, including clearing the field,
                // restores the full price and drops the discount.
                if (s.length() == 5) {
                    pdf.show(getActivity().getSupportFragmentManager(), "");
                    Backend.stripeRetrieveCoupon(etCouponCode.getText().toString(), new Backend.StripeCouponCallback() {
                        @Override
                        public void onSuccess(Coupon coupon) {
                            pdf.dismiss();
                            if (coupon != null && coupon.getValid()) {
                                DecimalFormat df = new DecimalFormat("#.00");
                                int originalPrice = Integer.parseInt(mOrder.getAmount());
                                // Backend.getAmountOff decides the discount for this price and
                                // coupon; e.g. price 1250 with 250 off gives newPrice 1000, shown
                                // as "10.00".
                                couponAmountOff = Backend.getAmountOff(originalPrice, coupon);
                                int newPrice = originalPrice - couponAmountOff;
                                String amount = df.format(newPrice / 100.0);
                                mPayButton.setText(getActivity().getResources().getString(R.string.pay_button) + amount);
                            } else {
                                // A null or no-longer-valid coupon falls back to the full price
                                // with zero discount and tells the user why.
                                DecimalFormat df = new DecimalFormat("#.00");
                                amount = df.format(Integer.valueOf(mOrder.getAmount()) / 100.0);
                                couponAmountOff = 0;
                                mPayButton.setText(getActivity().getResources().getString(R.string.pay_button) + amount);
                                ToastHelper.showErrorToast(getActivity(), "this coupon is no longer valid");
                            }
                        }

                        @Override
                        public void onError(String error) {
                            pdf.dismiss();
                            // A failed lookup is treated like an invalid coupon: full price, zero
                            // discount, error toast.
                            DecimalFormat df = new DecimalFormat("#.00");
                            amount = df.format(Integer.valueOf(mOrder.getAmount()) / 100.0);
                            mPayButton.setText(getActivity().getResources().getString(R.string.pay_button) + amount);
                            ToastHelper.showErrorToast(getActivity(), error);
                            couponAmountOff = 0;
                        }
                    });
                } else {
                    DecimalFormat df = new DecimalFormat("#.00");
                    amount = df.format(Integer.valueOf(mOrder.getAmount()) / 100.0);
                    mPayButton.setText(getActivity().getResources().getString(R.string.pay_button) + amount);
                    couponAmountOff = 0;
                }
            }
        });
    }

    private void setupCardPicker(ArrayList<Card> cards) {
        cardPicker.setVisibleItems(3);
        cardPicker.setWheelViewBackgroundResource(android.R.color.transparent);
        cardPicker.disableShadows();

        // The adapter reports a pick through onCardPicked, the only place where card is set and
        // the masked number on screen is replaced.
        cardPickerAdapter = new CardWheelAdapter(getActivity(), cards, cardPicker,
        new CardWheelAdapter.OnCardWheelPickerListener() {
            @Override
            public void onCardPicked(Card card) {
                PaymentFragment.this.card = card;
                mCard.setText("**** **** **** " + card.getLast4());
            }
        });
        cardPicker.setViewAdapter(cardPickerAdapter);

        // These buttons are wired only after both the user and card loads succeed, so mUserData is
        // set when the add-card screen receives it.
        bChangeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardPickerLayout.setVisibility(View.VISIBLE);
            }
        });
        bDoneCardPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardPickerLayout.setVisibility(View.GONE);
            }
        });
        bAddCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardPickerLayout.setVisibility(View.GONE);
                FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(), NewCardFragment.newInstance(mUserData), R.id.order_container, true);
            }
        });
    }

    // Pay with existing card
    private void payment() {
        // Charge the selected card of this account's Stripe customer
        Integer amount = Integer.parseInt(mOrder.getAmount());
        // Charges the discounted total in cents: an order of "1250" with couponAmountOff 250 sends
        // 1000.
        amount-= couponAmountOff;
        // Without a loaded user record or a "stripe" value there is no customer to charge, so the
        // else branch sends the user to PaymentOptionsFragment to enter a card.
        if(mUserData != null && mUserData.get("stripe") != null) {
            // card is null when nothing was picked on the wheel; the payment record below then
            // takes its last four digits from the user record.
            Backend.stripeCharge(amount, mUserData.get("stripe"), "Bloomtown " + mOrder.getProductName(), card, new Backend.StripeChargeCallback() {

                @Override
                public void onSuccess(final Charge charge) {
                    // The order is filled from the charge before saving, so the stored order
                    // carries the charge's creation time; the user id is added only when someone
                    // is signed in.
                    mOrder.setStatus("ordered");
                    mOrder.setEmailStatus("ordered");
                    mOrder.setCreated(String.valueOf(charge.getCreated()));
                    final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    if(user != null) {
                        mOrder.setUser(user.getUid());
                    }
                    // Each following call starts from the previous success, so a failure stops the
                    // chain there after the earlier steps have already taken effect; e.g. an image
                    // upload error leaves the charge, order and payment already saved.
                    Backend.saveOrder(mOrder, new Backend.SaveOrderCallback() {
                        @Override
                        public void onSuccess(final MyOrder order) {

                            // Keeps a local copy of the order as returned by the backend, whose id
                            // the payment record and the image name both use.
                            DAO.saveOrder(order);

                            PaymentFragment.this.mOrder = order;

                            Payment payment = new Payment();
                            payment.setOrder(order.getOrderId());
                            payment.setName(charge.getCustomer());
                            payment.setAmount(String.valueOf(charge.getAmount()));
                            payment.setCcLast4(card != null ? card.getLast4() : mUserData.get("card"));
                            payment.setTransactionId(charge.getId());
                            payment.setCreated(String.valueOf(charge.getCreated()));

                            // The code is recorded only when a discount applied, so a
                            // five-character code that failed validation is not stored.
                            if(couponAmountOff > 0) {
                                payment.setCoupon(etCouponCode.getText().toString());
                            }

                            Backend.savePayment(payment, new Backend.SavePaymentCallback() {
                                @Override
                                public void onSuccess(final Payment payment) {

                                    // The image is named after the order id, e.g. id abc gives
                                    // abc.jpg, and that name is written onto the order only after
                                    // the upload succeeds.
                                    Backend.uploadImage(order.getOrderId() + ".jpg", orderListener.getOrderImage(), new Backend.UploadImageCallback() {
                                        @Override
                                        public void onSuccess() {

                                            order.setImage(order.getOrderId() + ".jpg");

                                            // A second write of the order is needed to persist the
                                            // image name set just above.
                                            Backend.updateOrder(order, new Backend.UpdateOrderCallback() {
                                                @Override
                                                public void onSuccess(MyOrder order) {
                                                    pdf.dismiss();
                                                    ToastHelper.showSuccessView(getActivity());
                                                    // On full success the app restarts MainActivity on
                                                    // the orders page.
                                                    MainActivity.start(getActivity(), true, MainFragment.PAGE_ORDERS);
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
                public void onError(String error) {
                    pdf.dismiss();
                    ToastHelper.showErrorToast(getActivity(), error);
                }

            });
        } else {
            pdf.dismiss();
            ToastHelper.showErrorToast(getActivity(), R.string.error_loading_card_failed);
            FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(),
                    PaymentOptionsFragment.newInstance(), R.id.order_container, true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host may implement either listener; fragmentListener is null-checked before use,
        // while orderListener is used directly.
        if(activity instanceof BaseFragmentListener) {
            fragmentListener = (BaseFragmentListener) activity;
        }

        if(activity instanceof OrderListener) {
            orderListener = (OrderListener) activity;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }
}
