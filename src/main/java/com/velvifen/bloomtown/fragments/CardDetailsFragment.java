/*
 * Payment screen that shows the product and price, fills card fields from a scanned card, and
 * checks a five-character coupon with the backend. On pay it runs a chain of backend calls.
 * Amounts are integer hundredths of a currency unit held as strings in the order, and
 * couponAmountOff is shared by the coupon watcher and payment(), which subtracts it when charging.
 * The pay chain runs strictly in order: charge the card, save the order remotely and locally, save
 * the payment, upload the order image, then update the order with the image name. Each step starts
 * from the previous step's success callback, and an error at any step dismisses the progress
 * dialog and shows a toast. At the end a signed-out user goes to account creation and a signed-in
 * user goes to the main screen's orders page.
 */
package com.velvifen.bloomtown.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.activities.MainActivity;
import com.velvifen.bloomtown.dao.DAO;
import com.velvifen.bloomtown.helpers.FragmentHelper;
import com.velvifen.bloomtown.helpers.ToastHelper;
import com.velvifen.bloomtown.loaders.Backend;
import com.velvifen.bloomtown.models.MyOrder;
import com.velvifen.bloomtown.models.Payment;
import com.stripe.model.Charge;
import com.stripe.model.Coupon;

import io.card.payment.CreditCard;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class CardDetailsFragment extends BaseFragment {

    /**
     * A single progress dialog is reused for both the coupon check and the payment chain, and
     * dismissPDF closes it.
     */
    private ProgressDialogFragment pdf;

    private BaseFragmentListener fragmentListener;
    private OrderListener orderListener;

    private TextView mProduct;
    private EditText mName;
    private EditText mNumber;
    private EditText mExpMonth;
    private EditText mExpYear;
    private EditText mCvc;
    private EditText mCoupon;
    private Button mPayButton;

    private MyOrder mOrder;

    /**
     * Discount in the same hundredths as the order amount. A valid coupon sets it, and it is reset
     * to 0 when the coupon text has another length, the lookup fails or the coupon is invalid.
     */
    private int couponAmountOff = 0;


    public static CardDetailsFragment newInstance() {
        return new CardDetailsFragment();
    }

    @Override
    public View onCreateFragmentContentView() {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_card_details, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setToolbarLabelText(getResources().getString(R.string.card_details_label));
        showToolbarBackButton();

        mProduct = (TextView) view.findViewById(R.id.card_details_product);
        mName = (EditText) view.findViewById(R.id.card_details_name);
        mNumber = (EditText) view.findViewById(R.id.card_details_number);
        mExpMonth = (EditText) view.findViewById(R.id.card_details_exp_month);
        mExpYear = (EditText) view.findViewById(R.id.card_details_exp_year);
        mCvc = (EditText) view.findViewById(R.id.card_details_cvc);
        mCoupon = (EditText) view.findViewById(R.id.card_details_coupon);
        mPayButton = (Button) view.findViewById(R.id.card_details_pay_btn);

        // orderListener is set in onAttach only when the activity implements OrderListener. It
        // must be non-null here, because the order is read through it.
        mOrder = orderListener.getOrder();

        DecimalFormat df = new DecimalFormat("#.00");
        // The amount string is in hundredths, so "2500" becomes 25.0 and is shown as "25.00". The
        // pattern has no required leading digit, so 50 shows as ".50".
        String amount = df.format(Integer.valueOf(mOrder.getAmount())/100.0);
        mProduct.setText(mOrder.getProductName() + ": " + "\u20ac" + amount);

        // Appends the amount to the button's text from the layout. Later updates rebuild the label
        // from R.string.pay_button instead.
        mPayButton.setText(mPayButton.getText().toString() + amount);

        pdf = new ProgressDialogFragment();

        CreditCard scannedCard = orderListener.getCreditCard();
        // Fields are filled from a card scan when one exists, and each field is set only when the
        // scan supplied a value for it.
        if (scannedCard != null) {
            if (scannedCard.cardholderName != null && scannedCard.cardholderName.length() > 0) {
                mName.setText(scannedCard.cardholderName);
            }
            if (scannedCard.cardNumber != null && scannedCard.cardNumber.length() > 0) {
                mNumber.setText(scannedCard.cardNumber);
            }
            if (scannedCard.isExpiryValid()) {
                // The month is zero-padded to two digits, so 3 becomes "03".
                mExpMonth.setText(String.format("%02d", scannedCard.expiryMonth));
                String expYear = String.valueOf(scannedCard.expiryYear);
                // A year longer than two digits keeps only its last two digits, to match the
                // two-digit expiry field.
                if (expYear.length() > 2) {
                    expYear = expYear.substring(expYear.length() - 2);
                }
                mExpYear.setText(expYear);
            }
            if (scannedCard.cvv != null) {
                mCvc.setText(scannedCard.cvv);
            }
        }

        //coupon stuff
        mCoupon.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after){ }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count){ }

            @Override
            public void afterTextChanged (Editable s){
                // A lookup starts only when the text is exactly five characters. Any other length
                // restores the full price and clears the discount.
                if (s.length() == 5) {
                    pdf.show(getActivity().getSupportFragmentManager(), "");

                    // The lookup is asynchronous with the progress dialog shown. Its callbacks
                    // update both the pay button and couponAmountOff.
                    Backend.stripeRetrieveCoupon(mCoupon.getText().toString(), new Backend.StripeCouponCallback() {
                        @Override
                        public void onSuccess(Coupon coupon) {
                            dismissPDF();
                            // A coupon counts only when it is non-null and marked valid. Otherwise
                            // the full price comes back and the user gets an error toast.
                            if (coupon != null && coupon.getValid()) {
                                DecimalFormat df = new DecimalFormat("#.00");

                                //calculate new price after coupon
                                int originalPrice = Integer.parseInt(mOrder.getAmount());
                                // Backend.getAmountOff works out the discount for this price. If
                                // it gives 500 on a price of 2500, newPrice is 2000 and the button
                                // shows "20.00".
                                couponAmountOff = Backend.getAmountOff(originalPrice, coupon);
                                int newPrice = originalPrice - couponAmountOff;
                                String amount = df.format(newPrice/100.0);

                                mPayButton.setText(getActivity().getResources().getString(R.string.pay_button) + amount);

                            } else {
                                DecimalFormat df = new DecimalFormat("#.00");
                                String amount = df.format(Integer.valueOf(mOrder.getAmount())/100.0);
                                mPayButton.setText(getActivity().getResources().getString(R.string.pay_button) + amount);
                                couponAmountOff = 0;

                                ToastHelper.showErrorToast(getActivity(), "This coupon is no longer valid");
                            }
                        }

                        @Override
                        public void onError(String e) {
                            // A failed lookup also clears the discount, so payment charges the
                            // full price.
                            dismissPDF();
                            DecimalFormat df = new DecimalFormat("#.00");
                            String amount = df.format(Integer.valueOf(mOrder.getAmount())/100.0);
                            mPayButton.setText(getActivity().getResources().getString(R.string.pay_button) + amount);

                            ToastHelper.showErrorToast(getActivity(), e);
                            couponAmountOff = 0;
                        }
                    });
                } else {
                    DecimalFormat df = new DecimalFormat("#.00");
                    String amount = df.format(Integer.valueOf(mOrder.getAmount())/100.0);
                    mPayButton.setText(getActivity().getResources().getString(R.string.pay_button) + amount);
                    couponAmountOff = 0;
                }
            }
        });

        mPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked in order and only the first empty one is reported. Contents
                // are not checked beyond being non-empty.
                if (TextUtils.isEmpty(mName.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_card_name_empty);
                } else if (TextUtils.isEmpty(mNumber.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_card_number_empty);
                } else if (TextUtils.isEmpty(mExpMonth.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_card_exp_month_empty);
                } else if (TextUtils.isEmpty(mExpYear.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_card_exp_year_empty);
                } else if (TextUtils.isEmpty(mCvc.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), R.string.error_card_cvc_empty);
                } else  {
                    payment();
                }
            }
        });

        setToolbarBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentListener != null) {
                    fragmentListener.onBackButtonClicked();
                }
            }
        });
    }

    private void payment() {
        // Card fields are sent as the text entered, under the keys name, number, exp_month,
        // exp_year and cvc.
        Map<String, Object> cardMap = new HashMap<>();
        cardMap.put("name", mName.getText().toString());
        cardMap.put("number", mNumber.getText().toString());
        cardMap.put("exp_month", mExpMonth.getText().toString());
        cardMap.put("exp_year", mExpYear.getText().toString());
        cardMap.put("cvc", mCvc.getText().toString());

        Integer amount = Integer.parseInt(mOrder.getAmount());
        // The charged amount is the order amount minus any coupon discount, for example 2500 - 500
        // = 2000.
        amount = amount - couponAmountOff; //update if there is a coupon

        // The dialog stays up across the whole chain below. Each error callback dismisses it and
        // stops the chain, and steps that already succeeded, such as the charge, are not undone.
        pdf.show(getActivity().getSupportFragmentManager(), "");

        //create customer & charge with stripe
        Backend.stripePayment(cardMap, amount, "Customer for " + mOrder.getSenderEmail(), "Bloomtown " + mOrder.getProductName(), new Backend.StripePaymentCallback() {
            @Override
            public void onSuccess(final Charge charge, final String customerId) {
                // Both status fields are set to "ordered", and the created time comes from the
                // charge before the order is saved remotely.
                mOrder.setStatus("ordered");
                mOrder.setEmailStatus("ordered");
                mOrder.setCreated(String.valueOf(charge.getCreated()));
                // The signed-in user is read once here and checked again at the end to choose the
                // next screen.
                final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null) {
                    mOrder.setUser(user.getUid());
                }

                //save order
                Backend.saveOrder(mOrder, new Backend.SaveOrderCallback() {
                    @Override
                    public void onSuccess(MyOrder order) {
                        //save order locally
                        DAO.saveOrder(order);

                        //create payment
                        final Payment payment = new Payment();
                        // The payment is linked to the order id from the remote save. Its amount
                        // comes from the charge, not from the locally computed price.
                        payment.setOrder(order.getOrderId());
                        payment.setName(mName.getText().toString());
                        payment.setAmount(String.valueOf(charge.getAmount()));
                        // Stores the last four characters of the typed number, which needs at
                        // least four characters for substring to succeed.
                        payment.setCcLast4(mNumber.getText().toString().substring(mNumber.getText().toString().length()-4));
                        payment.setTransactionId(charge.getId());
                        payment.setCreated(String.valueOf(charge.getCreated()));
                        // The coupon code is stored only when a discount was applied.
                        if (couponAmountOff > 0) {
                            //coupon was used
                            payment.setCoupon(mCoupon.getText().toString());
                        }

                        //save user info
                        Map<String, String> userData = new HashMap<>();
                        // The payment customer id and the card's last four digits are passed to
                        // the host activity through setUser.
                        userData.put("stripe", customerId);
                        userData.put("card", mNumber.getText().toString().substring(mNumber.getText().toString().length()-4));
                        orderListener.setUser(userData);

                        //save payment
                        Backend.savePayment(payment, new Backend.SavePaymentCallback() {
                            @Override
                            public void onSuccess(Payment payment) {
                                //upload image
                                Backend.uploadImage(order.getOrderId() + ".jpg", orderListener.getOrderImage(), new Backend.UploadImageCallback() {
                                    @Override
                                    public void onSuccess() {
                                        //update order with image
                                        order.setImage(order.getOrderId() + ".jpg");
                                        // The image is named after the order id, so order 42 gets
                                        // "42.jpg". The order is updated only after that upload
                                        // succeeds.
                                        Backend.updateOrder(order, new Backend.UpdateOrderCallback() {
                                            @Override
                                            public void onSuccess(MyOrder order) {
                                                dismissPDF();
                                                // With no signed-in user the flow moves to account
                                                // creation in the order container. Otherwise it
                                                // shows the success view and opens the main screen
                                                // on the orders page.
                                                if (user == null) {
                                                    FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(),
                                                                                                       CreateAccountFragment.newInstance(),
                                                                                                       R.id.order_container,
                                                                                                       true);
                                                } else {
                                                    ToastHelper.showSuccessView(getActivity());
                                                    MainActivity.start(getActivity(), true, MainFragment.PAGE_ORDERS);
                                                }
                                            }

                                            @Override
                                            public void onError(String errorMsg) {
                                                dismissPDF();
                                                ToastHelper.showErrorToast(getActivity(), errorMsg);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(String errorMsg) {
                                        dismissPDF();
                                        ToastHelper.showErrorToast(getActivity(), errorMsg);
                                    }
                                });
                            }

                            @Override
                            public void onError(String errorMsg) {
                                dismissPDF();
                                ToastHelper.showErrorToast(getActivity(), errorMsg);
                            }
                        });
                    }

                    @Override
                    public void onError(String errorMsg) {
                        dismissPDF();
                        ToastHelper.showErrorToast(getActivity(), errorMsg);
                    }
                });
            }

            @Override
            public void onError(String errorMsg) {
                dismissPDF();
                ToastHelper.showErrorToast(getActivity(), errorMsg);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each listener is picked up only when the activity implements that interface; otherwise
        // it stays null.
        if (activity instanceof BaseFragmentListener) {
            fragmentListener = (BaseFragmentListener) activity;
        }
        if (activity instanceof OrderListener) {
            orderListener = (OrderListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    //dismiss progress dialog
    public void dismissPDF() {
        // This null check covers calls made before onViewCreated has created the dialog.
        if (pdf != null) {
            pdf.dismiss();
        }
    }

}
