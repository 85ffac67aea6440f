/*
 * Covers card payment for an order and the saved-card screens, running the real fragments against
 * StripeStandIn, a local Stripe server that records each charge form and approves or declines it
 * by the paid flag. setUp resets the app and loads products into the DAO; tests that charge call
 * stripe() first, and tearDown stops the server. Orders are built by order() with the earlier
 * steps filled, then a payment fragment is shown; asynchronous results are awaited with
 * AppHost.runUntil and then checked in the DAO, the Firebase database, saved files, toasts and the
 * activities started. Amounts are in cents, so €45.00 is charged as 4500.
 */
package com.velvifen.bloomtown.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.stripe.Stripe;
import com.stripe.model.Coupon;
import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.activities.MainActivity;
import com.velvifen.bloomtown.activities.OrderActivity;
import com.velvifen.bloomtown.activities.UserActivity;
import com.velvifen.bloomtown.dao.DAO;
import com.velvifen.bloomtown.helpers.FragmentHelper;
import com.velvifen.bloomtown.helpers.ImageHelper;
import com.velvifen.bloomtown.loaders.Backend;
import com.velvifen.bloomtown.models.MyOrder;
import com.velvifen.bloomtown.models.Product;
import com.velvifen.bloomtown.stubs.AppHost;
import com.velvifen.bloomtown.stubs.StripeStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import kankan.wheel.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Set only by stripe(); null in tests that make no charge, which tearDown checks.
     */
    private StripeStandIn stripe;
    /**
     * Every charge form the server receives, in order, whether approved or declined.
     */
    private final List<Map<String, String>> charges = new ArrayList<>();
    /**
     * Read on each charge, so a test can switch to declines after setup.
     */
    private boolean paid = true;

    /**
     * Products are loaded from Backend into the DAO before each test, because order() looks its
     * product up by id.
     */
    @Before
    public void setUp() {
        AppHost.reset();
        Backend.loadProducts(new Backend.LoadProductsCallback() {
            public void onSuccess(List<Product> products) { DAO.replaceProducts(products); }
            public void onError(String error) { }
        });
        // The load callback only runs once the looper drains.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        if (stripe != null) stripe.stop();
    }

    /** The Stripe stand-in, switched to paid while the test's paid flag is set. */
    private void stripe() {
        // The override records the form before answering, so declined charges are counted too.
        stripe = new StripeStandIn() {
            @Override
            protected boolean chargeSucceeds(Map<String, String> form) {
                charges.add(form);
                return paid;
            }
        }.start();
        Stripe.apiKey = "sk_test_bloomtown";
        // Points the Stripe library at the local server, so every API call made by the app in this
        // test goes there.
        Stripe.overrideApiBase(stripe.baseUrl());
    }

    /** OrderActivity for the roses, the earlier steps' fields filled, showing the fragment. */
    private OrderActivity order(Fragment fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class)
                .putExtra(OrderActivity.ORDER_PRODUCT_ID, "-LbtP0001roses").putExtra(OrderActivity.ORDER_REORDER_ID, "");
        // Setup runs the activity through its lifecycle, so its order exists before the fields are
        // filled below.
        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        MyOrder order = activity.getOrder();
        order.setRecipient("Bea");
        order.setSender("Ann");
        order.setSenderEmail("ann@example.com");
        order.setSenderNumber("0871234567");
        // A real image resource gives the order an image that the payment step uploads, as
        // payWithNewCardSignedOut checks.
        activity.setOrderImage(ImageHelper.getUriToResource(activity, R.drawable.card));
        show(activity, fragment, R.id.order_container);
        return activity;
    }

    private static void show(AppCompatActivity activity, Fragment fragment, int container) {
        // The fragment transaction only completes when the looper drains, so idle follows.
        FragmentHelper.setFragmentWithLeftToRightAnimation(activity.getSupportFragmentManager(), fragment, container, true);
        shadowOf(getMainLooper()).idle();
    }

    private static Fragment shown(AppCompatActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void fillCardDetails(Activity activity) {
        type(activity, R.id.card_details_name, "Ann Byrne");
        type(activity, R.id.card_details_number, "4242424242424242");
        type(activity, R.id.card_details_exp_month, "12");
        type(activity, R.id.card_details_exp_year, "30");
        type(activity, R.id.card_details_cvc, "123");
    }

    /**
     * Reads a database path once; the listener fires during idle, and the result is null when
     * nothing is stored there.
     */
    private static Object db(String path) {
        AtomicReference<Object> value = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { value.set(snapshot.getValue()); }
            public void onCancelled(DatabaseError error) { }
        });
        shadowOf(getMainLooper()).idle();
        return value.get();
    }

    private static void waitForToast(String text) {
        // Fails with the expected text as message if that toast never becomes the latest one.
        assertTrue(text, AppHost.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * Signed out, a new card pays €45.00, a valid coupon brings it to €40.50, and a successful
     * charge saves the order locally and remotely with its image and payment record, then offers
     * to create an account.
     */
    @Test
    public void payWithNewCardSignedOut() {
        stripe();
        OrderActivity activity = order(new PaymentOptionsFragment());
        click(activity, R.id.payment_options_card_btn);
        assertTrue(shown(activity, R.id.order_container) instanceof CardDetailsFragment);
        assertEquals("Pay €45.00", text(activity, R.id.card_details_pay_btn));

        // fields, errors and values line up by index: each press of pay with the next field still
        // empty shows that field's error, then the field is filled.
        int[] fields = {R.id.card_details_name, R.id.card_details_number, R.id.card_details_exp_month,
                R.id.card_details_exp_year, R.id.card_details_cvc};
        int[] errors = {R.string.error_card_name_empty, R.string.error_card_number_empty,
                R.string.error_card_exp_month_empty, R.string.error_card_exp_year_empty, R.string.error_card_cvc_empty};
        String[] values = {"Ann Byrne", "4242424242424242", "12", "30", "123"};
        for (int i = 0; i < fields.length; i++) {
            click(activity, R.id.card_details_pay_btn);
            assertEquals(activity.getString(errors[i]), ShadowToast.getTextOfLatestToast());
            type(activity, fields[i], values[i]);
        }

        // A rejected coupon leaves the price at €45.00; the coupon check runs without a click, so
        // the toast is awaited.
        type(activity, R.id.card_details_coupon, "OLD20");
        waitForToast("This coupon is no longer valid");
        assertEquals("Pay €45.00", text(activity, R.id.card_details_pay_btn));
        type(activity, R.id.card_details_coupon, "SPR10");
        // The discount is 450 cents: 4500 − 450 = 4050, shown as €40.50.
        assertTrue(AppHost.runUntil(() -> text(activity, R.id.card_details_pay_btn).equals("Pay €40.50")));

        click(activity, R.id.card_details_pay_btn);
        assertTrue(AppHost.runUntil(() -> shown(activity, R.id.order_container) instanceof CreateAccountFragment));
        // The charge sent to Stripe uses the discounted amount in cents.
        assertEquals("4050", charges.get(0).get("amount"));
        MyOrder saved = DAO.getOrders().get(0);
        assertEquals("ordered", saved.getStatus());
        Map<?, ?> remote = (Map<?, ?>) db("orders/" + saved.getOrderId());
        assertEquals(saved.getOrderId() + ".jpg", remote.get("image"));
        // The uploaded order image is written under target/storage/images and named after the
        // order id.
        assertTrue(new File("target/storage/images/" + saved.getOrderId() + ".jpg").isFile());
        // Takes the first payment record stored, whatever its generated key; it must name the
        // order, the coupon and the card's last four digits.
        Map<?, ?> payment = (Map<?, ?>) ((Map<?, ?>) db("payments")).values().iterator().next();
        assertEquals(saved.getOrderId(), payment.get("order"));
        assertEquals("SPR10", payment.get("coupon"));
        assertEquals("4242", payment.get("ccLast4"));
        // The Stripe customer created by the charge is kept in the activity's user data.
        assertEquals("cus_1", activity.getUserData().get("stripe"));
    }

    /**
     * Entering an invalid coupon after a valid one drops the discount, so 4500 is charged rather
     * than 4050.
     */
    @Test
    public void aValidCouponReplacedByAnInvalidOneChargesTheFullPrice() {
        stripe();
        OrderActivity activity = order(new PaymentOptionsFragment());
        click(activity, R.id.payment_options_card_btn);
        fillCardDetails(activity);
        type(activity, R.id.card_details_coupon, "SPR10");
        assertTrue(AppHost.runUntil(() -> text(activity, R.id.card_details_pay_btn).equals("Pay €40.50")));
        type(activity, R.id.card_details_coupon, "OLD20");
        waitForToast("This coupon is no longer valid");
        assertEquals("Pay €45.00", text(activity, R.id.card_details_pay_btn));
        click(activity, R.id.card_details_pay_btn);
        assertTrue(AppHost.runUntil(() -> shown(activity, R.id.order_container) instanceof CreateAccountFragment));
        assertEquals("4500", charges.get(0).get("amount"));
    }

    /**
     * A card.io scan result fills the card form; month 7 is shown as 07 and year 2035 as 35.
     */
    @Test
    public void scannedCardFillsCardDetails() {
        OrderActivity activity = order(new PaymentOptionsFragment());
        click(activity, R.id.payment_options_scan_btn);
        // The scan button must start card.io for a result, and that same intent is answered below.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        Intent data = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("5555555555554444", 7, 2035, "321", "D02", "Ann Byrne"));
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, data);
        shadowOf(getMainLooper()).idle();

        assertTrue(shown(activity, R.id.order_container) instanceof CardDetailsFragment);
        assertEquals("Ann Byrne", text(activity, R.id.card_details_name));
        assertEquals("5555555555554444", text(activity, R.id.card_details_number));
        assertEquals("07", text(activity, R.id.card_details_exp_month));
        assertEquals("35", text(activity, R.id.card_details_exp_year));
        assertEquals("321", text(activity, R.id.card_details_cvc));
    }

    /** A signed-in user whose users/<uid> holds the Stripe customer made by a paid 4242 payment. */
    private void signedInCustomer() {
        // Creating the user also signs them in, so saveUser below writes that user's record.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        Map<String, Object> card = new HashMap<>();
        card.put("name", "Ann Byrne"); card.put("number", "4242424242424242");
        card.put("exp_month", "12"); card.put("exp_year", "30"); card.put("cvc", "123");
        boolean[] saved = {false};
        // A 100-cent payment through Backend yields a customer id; the user record then stores it
        // with the card's last four digits.
        Backend.stripePayment(card, 100, "Customer for ann", "Bloomtown test", new Backend.StripePaymentCallback() {
            public void onSuccess(com.stripe.model.Charge charge, String customerId) {
                Map<String, String> user = new HashMap<>();
                user.put("stripe", customerId); user.put("card", "4242");
                Backend.saveUser(user, new Backend.SaveUserCallback() {
                    public void onSuccess() { saved[0] = true; }
                    public void onError(String error) { }
                });
            }
            public void onError(String error) { }
        });
        // Waits for the whole chain, charge then user save, to finish.
        assertTrue(AppHost.runUntil(() -> saved[0]));
        // Clears the setup charge so later assertions count only the test's own charges.
        charges.clear();
    }

    /**
     * Enters a second card and saves it; the app then returns to the screen that opened the form.
     */
    private static void addCard(Activity activity) {
        type(activity, R.id.new_card_name, "Ann M Byrne");
        type(activity, R.id.new_card_number, "5555555555554444");
        type(activity, R.id.new_card_exp_month, "7");
        type(activity, R.id.new_card_exp_year, "31");
        type(activity, R.id.new_card_cvc, "321");
        click(activity, R.id.new_card_save_btn);
    }

    /**
     * A signed-in customer pays with a saved card: after adding a second card and picking it in
     * the wheel, the charge goes to that card with the coupon applied.
     */
    @Test
    public void payWithSavedCard() {
        stripe();
        signedInCustomer();
        OrderActivity activity = order(new PaymentFragment());
        WheelView wheel = (WheelView) activity.findViewById(R.id.cardWheelView);
        // The card wheel gets its adapter only after the saved cards load.
        assertTrue(AppHost.runUntil(() -> wheel.getViewAdapter() != null));
        assertEquals("**** **** **** 4242", text(activity, R.id.payment_card));

        click(activity, R.id.bAddCard);
        assertTrue(shown(activity, R.id.order_container) instanceof NewCardFragment);
        addCard(activity);
        // Saving the new card goes back to the payment fragment, which must show both cards before
        // continuing.
        assertTrue(AppHost.runUntil(() -> shown(activity, R.id.order_container) instanceof PaymentFragment
                && ((WheelView) activity.findViewById(R.id.cardWheelView)).getViewAdapter() != null
                && ((WheelView) activity.findViewById(R.id.cardWheelView)).getViewAdapter().getItemsCount() == 2));

        click(activity, R.id.payment_change_card);
        View picker = activity.findViewById(R.id.cardPickerLayout);
        assertEquals(View.VISIBLE, picker.getVisibility());
        WheelView cards = (WheelView) activity.findViewById(R.id.cardWheelView);
        // Dragging from y = 600 to y = 0 moves the wheel up by one card.
        cards.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 600, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 0, 0)); // drag up: next card
        assertEquals("**** **** **** 4444", text(activity, R.id.payment_card));
        click(activity, R.id.bDoneCardPicker);
        assertEquals(View.GONE, picker.getVisibility());

        type(activity, R.id.payment_coupon_code, "EUR05");
        // This coupon takes 500 cents off: 4500 − 500 = 4000, shown as €40.00.
        assertTrue(AppHost.runUntil(() -> text(activity, R.id.payment_btn).equals("Pay €40.00")));
        click(activity, R.id.payment_btn);
        // Waits until an activity start is pending, the sign that payment finished.
        assertTrue(AppHost.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        assertEquals("4000", charges.get(0).get("amount"));
        // The charge is made against the chosen card's source rather than the default one.
        assertEquals("card_2", charges.get(0).get("source"));
        MainActivity main = (MainActivity) AppHost.startNext();
        // The main screen opens on the orders page, and the saved order belongs to the signed-in
        // user.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), DAO.getOrders().get(0).getUser());
    }

    /**
     * A signed-in user with no Stripe customer sees one toast when cards fail to load; paying then
     * toasts the load error and falls back to the payment options, where a new card pays and
     * returns to the main screen's orders page.
     */
    @Test
    public void noStripeCustomerGivesErrorThenPaysWithNewCardSignedIn() {
        stripe();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        OrderActivity activity = order(new PaymentFragment());
        // Waits for the card load to fail and show its toast before the pay button is tried.
        assertTrue(AppHost.runUntil(() -> ShadowToast.shownToastCount() == 1)); // getCards without a customer
        click(activity, R.id.payment_btn);
        assertEquals(activity.getString(R.string.error_loading_card_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity, R.id.order_container) instanceof PaymentOptionsFragment);

        click(activity, R.id.payment_options_card_btn);
        fillCardDetails(activity);
        click(activity, R.id.card_details_pay_btn);
        assertTrue(AppHost.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Unlike the signed-out path, which offers account creation, a signed-in payment goes to
        // the main screen with start page 0.
        assertEquals(0, next.getIntExtra(MainActivity.MAIN_START_PAGE, -1));
        assertEquals(activity.getString(R.string.success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * With nobody signed in the user load fails, and paying gives the same card error and fallback
     * as a user without a customer.
     */
    @Test
    public void payingAfterTheUserFailedToLoadGivesErrorAndPaymentOptions() {
        OrderActivity activity = order(new PaymentFragment()); // nobody signed in
        assertTrue(AppHost.runUntil(() -> ShadowToast.shownToastCount() == 1));
        click(activity, R.id.payment_btn);
        assertEquals(activity.getString(R.string.error_loading_card_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity, R.id.order_container) instanceof PaymentOptionsFragment);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measuring, so rows too narrow for their text wrap
    public void savedCardsFromProfile() {
        stripe();
        signedInCustomer();
        // User page 4 is the saved-cards screen, the page the profile's row 2 opens when signed
        // in.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra(UserActivity.USER_PAGE_ID, 4);
        UserActivity activity = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.cardsList);
        // The list only gets its adapter once the cards come back from Stripe.
        assertTrue(AppHost.runUntil(() -> list.getAdapter() != null));
        assertEquals("**** **** **** 4242", text(activity, R.id.current_card_card));

        click(activity, R.id.change_card_btn);
        assertTrue(shown(activity, R.id.user_container) instanceof NewCardFragment);
        addCard(activity);
        assertTrue(AppHost.runUntil(() -> shown(activity, R.id.user_container) instanceof CurrentCardFragment
                && ((ListView) activity.findViewById(R.id.cardsList)).getChildCount() == 2));
        ListView cards = (ListView) activity.findViewById(R.id.cardsList);
        // The row of the current primary card hides its make-primary button; the new card's name
        // and number must each fit on one line.
        assertEquals(View.GONE, cards.getChildAt(0).findViewById(R.id.bMakePrimary).getVisibility());
        assertEquals(1, ((TextView) cards.getChildAt(1).findViewById(R.id.tvName)).getLineCount());
        assertEquals(1, ((TextView) cards.getChildAt(1).findViewById(R.id.tvCardNumber)).getLineCount());
        cards.getChildAt(1).findViewById(R.id.bMakePrimary).performClick();
        // Making the second card primary updates the current-card text, and the buttons swap: row
        // 0 shows make-primary, row 1 hides it.
        assertTrue(AppHost.runUntil(() -> text(activity, R.id.current_card_card).equals("**** **** **** 4444")));
        assertEquals(View.VISIBLE, cards.getChildAt(0).findViewById(R.id.bMakePrimary).getVisibility());
        assertEquals(View.GONE, cards.getChildAt(1).findViewById(R.id.bMakePrimary).getVisibility());

        // Row 0 is now the 4242 card, so its edit form shows that masked number.
        cards.getChildAt(0).findViewById(R.id.bEdit).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(activity, R.id.user_container) instanceof EditCardFragment);
        assertEquals("**** **** **** 4242", text(activity, R.id.tvCardNumber));
        type(activity, R.id.new_card_name, "Ann Walsh");
        click(activity, R.id.new_card_save_btn);
        // Saving the edit returns to the card list, which must show both rows again before its
        // name is read.
        assertTrue(AppHost.runUntil(() -> shown(activity, R.id.user_container) instanceof CurrentCardFragment
                && ((ListView) activity.findViewById(R.id.cardsList)).getChildCount() == 2));
        assertEquals("Ann Walsh", ((TextView) ((ListView) activity.findViewById(R.id.cardsList)).getChildAt(0)
                .findViewById(R.id.tvName)).getText().toString());

        // A new activity reloads from Stripe, proving the primary choice and the edit were stored
        // there, not only on screen.
        ActivityController<UserActivity> screen = Robolectric.buildActivity(UserActivity.class, intent).setup();
        UserActivity again = screen.get();
        assertTrue(AppHost.runUntil(() -> ((ListView) again.findViewById(R.id.cardsList)).getChildCount() == 2));
        assertEquals("**** **** **** 4444", text(again, R.id.current_card_card));
        ListView rows = (ListView) again.findViewById(R.id.cardsList);
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.bMakePrimary).getVisibility());
        rows.getChildAt(0).findViewById(R.id.bEdit).performClick();
        shadowOf(getMainLooper()).idle();
        screen.recreate(); // a rotation rebuilds the edit screen through its empty constructor
        shadowOf(getMainLooper()).idle();
        // After recreation the container holds the current-card list rather than the edit form.
        assertTrue(shown(screen.get(), R.id.user_container) instanceof CurrentCardFragment);
    }

    /**
     * With declines switched on, both the saved-card and the signed-out new-card paths toast the
     * decline and stay on their screens; the two attempts leave no order locally or remotely and
     * start no activity.
     */
    @Test
    public void declinedChargeShowsErrorAndStaysOnPaymentScreen() {
        stripe();
        signedInCustomer();
        // Set after signedInCustomer(), whose own setup charge must still succeed.
        paid = false;
        OrderActivity saved = order(new PaymentFragment());
        assertTrue(AppHost.runUntil(() -> ((WheelView) saved.findViewById(R.id.cardWheelView)).getViewAdapter() != null));
        click(saved, R.id.payment_btn);
        waitForToast("Your card was declined.");
        assertTrue(shown(saved, R.id.order_container) instanceof PaymentFragment);

        FirebaseAuth.getInstance().signOut();
        OrderActivity fresh = order(new CardDetailsFragment());
        fillCardDetails(fresh);
        // Clears the first decline toast, so the wait below only passes on the second attempt's
        // toast.
        ShadowToast.reset();
        click(fresh, R.id.card_details_pay_btn);
        waitForToast("Your card was declined.");
        assertTrue(shown(fresh, R.id.order_container) instanceof CardDetailsFragment);
        // Two charges: one from each attempt, the setup charge having been cleared.
        assertEquals(2, charges.size());
        assertTrue(DAO.getOrders().isEmpty());
        assertNull(db("orders"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void getAmountOffRules() {
        Coupon coupon = new Coupon();
        assertEquals(0, Backend.getAmountOff(4500, coupon));
        coupon.setPercentOff(new java.math.BigDecimal(15));
        assertEquals(608, Backend.getAmountOff(4050, coupon));
        coupon.setPercentOff(null);
        coupon.setAmountOff(500L);
        assertEquals(500, Backend.getAmountOff(4500, coupon));
        assertEquals(300, Backend.getAmountOff(300, coupon));
    }
}
