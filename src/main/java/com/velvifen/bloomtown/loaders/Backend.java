/*
 * Hides every remote call behind static methods that take a callback and answer through its
 * onSuccess or onError. Database reads go through readList or a single-value listener, writes
 * through whenDone on the returned Task, and email or password changes through whenChanged, which
 * also flags errors that need a fresh sign-in. Stripe work is wrapped by inBackground and its
 * result is handed back with onMain. User-bound methods first call signedInUser, which posts an
 * error and returns null when nobody is signed in, so the caller simply returns.
 */
package com.velvifen.bloomtown.loaders;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.stripe.exception.StripeException;
import com.stripe.model.Card;
import com.stripe.model.Charge;
import com.stripe.model.Coupon;
import com.stripe.model.Customer;
import com.stripe.model.PaymentSource;
import com.stripe.model.PaymentSourceCollection;
import com.stripe.net.ApiResource;
import com.velvifen.bloomtown.models.MyOrder;
import com.velvifen.bloomtown.models.Occasion;
import com.velvifen.bloomtown.models.Page;
import com.velvifen.bloomtown.models.Payment;
import com.velvifen.bloomtown.models.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The shop's backend: Firebase Auth, Database and Storage, and Stripe. Tree layout: products/,
 * pages/, orders/ (each with the buyer's uid in "user"), payments/, occasions/&lt;uid&gt;/ (or
 * occasions/guest/ when signed out) and users/&lt;uid&gt;. Stripe calls run on one background
 * thread; every callback is called on the main thread.
 */
public final class Backend {

    /**
     * Sent to onError by signedInUser when there is no current user.
     */
    private static final String NOT_SIGNED_IN = "You are not signed in";
    /**
     * Path segment for occasions saved while signed out, so every signed-out session writes under
     * the same node.
     */
    private static final String GUEST = "guest";

    /** The storage root; product photos are at their "photo" path, order cards under images/. */
    public static StorageReference storageRef = FirebaseStorage.getInstance().getReference();

    /**
     * A single daemon thread, so Stripe requests run one at a time in the order they were queued,
     * and the thread does not keep the process alive.
     */
    private static final ExecutorService STRIPE_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Backend-Stripe");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Static methods only; never instantiated.
     */
    private Backend() {
    }

    // Callbacks, each called once on the main thread.
    public interface LoadProductsCallback { void onSuccess(List<Product> products); void onError(String error); }
    public interface LoadOrdersCallback { void onSuccess(List<MyOrder> orders); void onError(String error); }
    public interface LoadOccasionsCallback { void onSuccess(List<Occasion> occasions); void onError(String error); }
    public interface LoadPagesCallback { void onSuccess(List<Page> pages); void onError(String error); }
    public interface LoadUserCallback { void onSuccess(Map<String, String> userData); void onError(String error); }
    public interface SaveOrderCallback { void onSuccess(MyOrder order); void onError(String error); }
    public interface UpdateOrderCallback { void onSuccess(MyOrder order); void onError(String error); }
    public interface SavePaymentCallback { void onSuccess(Payment payment); void onError(String error); }
    public interface SaveUserCallback { void onSuccess(); void onError(String error); }
    public interface SaveOccasionCallback { void onSuccess(Occasion occasion); void onError(String error); }
    public interface UpdateOccasionCallback { void onSuccess(Occasion occasion); void onError(String error); }
    public interface UploadImageCallback { void onSuccess(); void onError(String error); }
    public interface SignInCallback { void onSuccess(); void onError(String error); }
    public interface CreateAccountCallback { void onSuccess(); void onError(String error); }
    public interface ForgotPasswordCallback { void onSuccess(); void onError(String error); }
    public interface ReauthenticateCallback { void onSuccess(); void onError(String error); }
    /** For both: reauthenticate is true when a recent sign-in is needed first. */
    public interface UpdateEmailCallback { void onSuccess(); void onError(String error, Boolean reauthenticate); }
    public interface UpdatePasswordCallback { void onSuccess(); void onError(String error, Boolean reauthenticate); }
    public interface GetCardsCallback { void onSuccess(ArrayList<Card> cards); void onError(String error); }
    public interface StripeAddCardCallback { void onSuccess(); void onError(String error); }
    public interface StripeUpdateCustomerCallback { void onSuccess(); void onError(String error); }
    public interface StripeChargeCallback { void onSuccess(Charge charge); void onError(String error); }
    public interface StripePaymentCallback {
        void onSuccess(Charge charge, String customerId);
        void onError(String error);
    }
    public interface StripeCouponCallback { void onSuccess(Coupon coupon); void onError(String error); }

    // Database

    public static void loadProducts(final LoadProductsCallback callback) {
        // Each product gets its database key as its productId.
        readList(db().child("products"), Product.class, Product::setProductId, callback::onSuccess, callback::onError);
    }

    public static void loadPages(final LoadPagesCallback callback) {
        readList(db().child("pages"), Page.class, Page::setPageId, callback::onSuccess, callback::onError);
    }

    /** The signed-in user's orders; an error when nobody is signed in, so local orders stay. */
    public static void loadOrders(final LoadOrdersCallback callback) {
        // Returns early on null because signedInUser has already posted NOT_SIGNED_IN.
        final FirebaseUser user = signedInUser(callback::onError);
        if (user == null) {
            return;
        }
        // Reads the whole orders node and filters on the device by the "user" field, dropping
        // orders with no user or another uid. Example: orders by uids a, b and a, read by user a,
        // give two orders to onSuccess.
        readList(db().child("orders"), MyOrder.class, MyOrder::setOrderId, orders -> {
            List<MyOrder> own = new ArrayList<>();
            for (MyOrder order : orders) {
                if (user.getUid().equals(order.getUser())) {
                    own.add(order);
                }
            }
            callback.onSuccess(own);
        }, callback::onError);
    }

    /** The signed-in user's occasions; an error when nobody is signed in, so local ones stay. */
    public static void loadOccasions(final LoadOccasionsCallback callback) {
        if (signedInUser(callback::onError) == null) {
            return;
        }
        // occasions() resolves to the signed-in uid here, since the check above found a user.
        readList(occasions(), Occasion.class, Occasion::setOccasionId, callback::onSuccess, callback::onError);
    }

    /** The signed-in user's stored values (such as "stripe" and "card"), empty when none. */
    public static void loadUser(final LoadUserCallback callback) {
        FirebaseUser user = signedInUser(callback::onError);
        if (user == null) {
            return;
        }
        // A single read, so no listener stays attached afterwards.
        db().child("users").child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Map<String, String> userData = new HashMap<>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    // Every value is turned into text with String.valueOf, so a number arrives as
                    // its string form; a user node with no children gives an empty map.
                    userData.put(child.getKey(), String.valueOf(child.getValue()));
                }
                callback.onSuccess(userData);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callback.onError(error.getMessage());
            }
        });
    }

    /** Merges the values into the signed-in user's stored ones. */
    public static void saveUser(Map<String, String> userData, final SaveUserCallback callback) {
        FirebaseUser user = signedInUser(callback::onError);
        if (user == null) {
            return;
        }
        // Copied into a Map<String, Object> because updateChildren takes that type.
        whenDone(db().child("users").child(user.getUid()).updateChildren(new HashMap<String, Object>(userData)),
                callback::onSuccess, callback::onError);
    }

    /** Always stores a new order (a reorder too) and sets its new key as the orderId. */
    public static void saveOrder(final MyOrder order, final SaveOrderCallback callback) {
        // push() makes a unique key on the device before anything is written, so the id can be set
        // on the order first and is stored inside it.
        DatabaseReference ref = db().child("orders").push();
        order.setOrderId(ref.getKey());
        // The same order object is handed back, now carrying its new id.
        whenDone(ref.setValue(order), () -> callback.onSuccess(order), callback::onError);
    }

    public static void updateOrder(final MyOrder order, final UpdateOrderCallback callback) {
        // Overwrites the whole node at the existing orderId with the object's current fields.
        whenDone(db().child("orders").child(order.getOrderId()).setValue(order),
                () -> callback.onSuccess(order), callback::onError);
    }

    public static void savePayment(final Payment payment, final SavePaymentCallback callback) {
        // The generated key is not put on the Payment, unlike the key for orders and occasions.
        whenDone(db().child("payments").push().setValue(payment), () -> callback.onSuccess(payment), callback::onError);
    }

    public static void saveOccasion(final Occasion occasion, final SaveOccasionCallback callback) {
        // Goes under the current user's uid, or under guest when signed out.
        DatabaseReference ref = occasions().push();
        occasion.setOccasionId(ref.getKey());
        whenDone(ref.setValue(occasion), () -> callback.onSuccess(occasion), callback::onError);
    }

    public static void updateOccasion(final Occasion occasion, final UpdateOccasionCallback callback) {
        // The parent path is resolved again from the current sign-in state, not from where the
        // occasion was first saved.
        whenDone(occasions().child(occasion.getOccasionId()).setValue(occasion),
                () -> callback.onSuccess(occasion), callback::onError);
    }

    // Storage

    /** Stores the image at images/&lt;name&gt;. */
    public static void uploadImage(String name, Uri image, final UploadImageCallback callback) {
        // The upload Task reports straight to the callback; the returned snapshot is ignored.
        storageRef.child("images").child(name).putFile(image)
                .addOnSuccessListener(snapshot -> callback.onSuccess())
                .addOnFailureListener(e -> callback.onError(e.getMessage()));
    }

    // Auth

    public static void signIn(String email, String password, final SignInCallback callback) {
        // On success FirebaseAuth holds the new current user, which every user-bound method here
        // reads.
        whenDone(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password),
                callback::onSuccess, callback::onError);
    }

    public static void signOut() {
        // Afterwards the user-bound methods post NOT_SIGNED_IN and occasions() points at guest.
        FirebaseAuth.getInstance().signOut();
    }

    public static void createAccount(String email, String password, final CreateAccountCallback callback) {
        // On success Firebase also signs the new account in.
        whenDone(FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password),
                callback::onSuccess, callback::onError);
    }

    public static void forgotPassword(String email, final ForgotPasswordCallback callback) {
        whenDone(FirebaseAuth.getInstance().sendPasswordResetEmail(email), callback::onSuccess, callback::onError);
    }

    public static void reauthenticate(String email, String password, final ReauthenticateCallback callback) {
        FirebaseUser user = signedInUser(callback::onError);
        if (user == null) {
            return;
        }
        // This is the step to run before retrying updateEmail or updatePassword when they report
        // reauthenticate as true.
        whenDone(user.reauthenticate(EmailAuthProvider.getCredential(email, password)),
                callback::onSuccess, callback::onError);
    }

    public static void updateEmail(String email, final UpdateEmailCallback callback) {
        // A missing user is not a recent-login case, so the flag is false.
        FirebaseUser user = signedInUser(error -> callback.onError(error, false));
        if (user != null) {
            // whenChanged sets the flag from FirebaseAuthRecentLoginRequiredException, telling the
            // caller to reauthenticate and then retry.
            whenChanged(user.updateEmail(email), callback::onSuccess, callback::onError);
        }
    }

    public static void updatePassword(String password, final UpdatePasswordCallback callback) {
        FirebaseUser user = signedInUser(error -> callback.onError(error, false));
        if (user != null) {
            whenChanged(user.updatePassword(password), callback::onSuccess, callback::onError);
        }
    }

    // Stripe

    /** The customer's saved cards. */
    public static void getCards(final String customerId, final GetCardsCallback callback) {
        // Both the customer lookup and the list request run on the Stripe thread; a
        // StripeException from either goes to onError.
        inBackground(() -> {
            Map<String, Object> params = new HashMap<>();
            // Asks Stripe for card sources only; the instanceof check below also drops any other
            // source type.
            params.put("object", "card");
            final ArrayList<Card> cards = new ArrayList<>();
            for (PaymentSource source : sources(customerId).list(params).getData()) {
                if (source instanceof Card) {
                    cards.add((Card) source);
                }
            }
            // The list is complete before the hand-off, and the main thread only reads it.
            onMain(() -> callback.onSuccess(cards));
        }, callback::onError);
    }

    /** Adds a card (name, number, exp_month, exp_year, cvc) to the customer. */
    public static void stripeAddCard(final String customerId, final Map<String, Object> card,
                                     final StripeAddCardCallback callback) {
        inBackground(() -> {
            Map<String, Object> params = new HashMap<>();
            // The card details go as a source hash, and sources() provides a working endpoint even
            // when the customer came back without a sources list.
            params.put("source", cardSource(card));
            sources(customerId).create(params);
            onMain(callback::onSuccess);
        }, callback::onError);
    }

    public static void stripeUpdateCard(final String customerId, final Card card, final HashMap<String, Object> params,
                                        final StripeUpdateCustomerCallback callback) {
        inBackground(() -> {
            // params holds the fields to change on the card, such as name or exp_month.
            card.update(params);
            onMain(callback::onSuccess);
        }, callback::onError);
    }

    /** Makes the card the customer's default and stores its last four digits as the user's "card". */
    public static void stripeUpdatePrimaryCard(final String customerId, final Card card,
                                               final StripeUpdateCustomerCallback callback) {
        inBackground(() -> {
            Map<String, Object> params = new HashMap<>();
            // default_source takes the source id, not the card number.
            params.put("default_source", card.getId());
            Customer.retrieve(customerId).update(params);
            // Stripe has already changed the default card by now, so a missing user still counts
            // as success and only the database copy of the last four digits is skipped.
            onMain(() -> {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user == null) {
                    callback.onSuccess();
                    return;
                }
                Map<String, Object> update = new HashMap<>();
                update.put("card", card.getLast4());
                // A database failure here reaches onError even though Stripe has already switched
                // the default card.
                whenDone(db().child("users").child(user.getUid()).updateChildren(update),
                        callback::onSuccess, callback::onError);
            });
        }, callback::onError);
    }

    /** Charges the picked card, or the customer's default card when card is null. */
    public static void stripeCharge(final Integer amount, final String customerId, final String description,
                                    final Card card, final StripeChargeCallback callback) {
        inBackground(() -> {
            // Amounts are in euro cents, so 1999 charges 19.99 euros.
            Map<String, Object> params = chargeParams(amount, customerId, description);
            if (card != null) {
                // Without a source, Stripe charges the customer's default source.
                params.put("source", card.getId());
            }
            final Charge charge = Charge.create(params);
            onMain(() -> callback.onSuccess(charge));
        }, callback::onError);
    }

    /** Creates a customer with the card, then charges that customer. */
    public static void stripePayment(final Map<String, Object> card, final Integer amount,
                                     final String customerDescription, final String chargeDescription,
                                     final StripePaymentCallback callback) {
        inBackground(() -> {
            Map<String, Object> customerParams = new HashMap<>();
            customerParams.put("description", customerDescription);
            customerParams.put("source", cardSource(card));
            // The customer is created first so its id can be charged and returned for later
            // charges; if the charge then fails, the customer stays on Stripe and onError gets the
            // charge error.
            final Customer customer = Customer.create(customerParams);
            final Charge charge = Charge.create(chargeParams(amount, customer.getId(), chargeDescription));
            onMain(() -> callback.onSuccess(charge, customer.getId()));
        }, callback::onError);
    }

    public static void stripeRetrieveCoupon(final String code, final StripeCouponCallback callback) {
        inBackground(() -> {
            // The code is the coupon's id on Stripe; an unknown code fails with Stripe's own
            // message.
            final Coupon coupon = Coupon.retrieve(code);
            onMain(() -> callback.onSuccess(coupon));
        }, callback::onError);
    }

    /** The discount in cents: a percentage of the price, rounded, or a fixed amount up to the price. */
    public static int getAmountOff(int originalPrice, Coupon coupon) {
        // A percentage is used when it is set, even if an amount is set too. Example: 15% of 2500
        // is 375; 12.5% of 999 is 124.875, which rounds to 125.
        if (coupon.getPercentOff() != null) {
            return (int) Math.round(originalPrice * coupon.getPercentOff().doubleValue() / 100);
        }
        if (coupon.getAmountOff() != null) {
            // Capped at the price, so 500 off a price of 300 gives 300.
            return (int) Math.min(coupon.getAmountOff(), originalPrice);
        }
        // A coupon with neither value gives no discount.
        return 0;
    }

    // Helpers

    private interface StripeWork {
        /**
         * Lets the work lambdas throw StripeException, which Runnable cannot.
         */
        void run() throws StripeException;
    }

    private static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    private static DatabaseReference occasions() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Read again on every call, so it follows sign-in and sign-out.
        return db().child("occasions").child(user != null ? user.getUid() : GUEST);
    }

    /** The signed-in user, or null after posting NOT_SIGNED_IN to error. */
    private static FirebaseUser signedInUser(final Consumer<String> error) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            // Posted instead of called directly, so onError runs only after the calling method has
            // returned.
            onMain(() -> error.accept(NOT_SIGNED_IN));
        }
        return user;
    }

    private static void onMain(Runnable runnable) {
        // Queues the runnable on the main thread, behind work already waiting there.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static <T> void whenDone(Task<T> task, final Runnable success, final Consumer<String> error) {
        // Only the exception's message is passed on, and it may be null.
        task.addOnSuccessListener(result -> success.run()).addOnFailureListener(e -> error.accept(e.getMessage()));
    }

    /** Like whenDone; error's flag tells that a recent sign-in is needed first. */
    private static void whenChanged(Task<Void> task, final Runnable success, final BiConsumer<String, Boolean> error) {
        task.addOnSuccessListener(result -> success.run())
                .addOnFailureListener(e -> error.accept(e.getMessage(),
                        e instanceof FirebaseAuthRecentLoginRequiredException));
    }

    /** Reads every child of ref as the type, with its key set through setKey. */
    private static <T> void readList(DatabaseReference ref, final Class<T> type, final BiConsumer<T, String> setKey,
                                     final Consumer<List<T>> success, final Consumer<String> error) {
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                List<T> items = new ArrayList<>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    // Maps the child onto the type by its fields or bean properties; a child whose
                    // value is null is skipped.
                    T item = child.getValue(type);
                    if (item != null) {
                        // The key is the node's name, so it is set after mapping.
                        setKey.accept(item, child.getKey());
                        items.add(item);
                    }
                }
                success.accept(items);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                error.accept(databaseError.getMessage());
            }
        });
    }

    /** Runs Stripe work on the background thread; a failure goes to error on the main thread. */
    private static void inBackground(final StripeWork work, final Consumer<String> error) {
        // Queued on the single thread, so a slow request delays every later Stripe call.
        STRIPE_EXECUTOR.execute(() -> {
            try {
                work.run();
            } catch (Exception e) {
                // Stripe's own text (e.g. "Your card was declined."), without the code and request id.
                String message = e instanceof StripeException ? ((StripeException) e).getUserMessage() : null;
                // Falls back to the exception message and then to toString, so error always gets
                // text.
                final String text = message != null ? message : e.getMessage() != null ? e.getMessage() : e.toString();
                onMain(() -> error.accept(text));
            }
        });
    }

    /** The customer's sources; when the customer came without them, the collection at its URL. */
    private static PaymentSourceCollection sources(String customerId) throws StripeException {
        PaymentSourceCollection sources = Customer.retrieve(customerId).getSources();
        // With no sources on the customer, the list and create calls would have nothing to call,
        // so a collection is built from the URL and the library's global response getter.
        if (sources == null) {
            sources = new PaymentSourceCollection();
            sources.setUrl("/v1/customers/" + customerId + "/sources");
            sources.setResponseGetter(ApiResource.getGlobalResponseGetter());
        }
        return sources;
    }

    private static Map<String, Object> cardSource(Map<String, Object> card) {
        Map<String, Object> source = new HashMap<>();
        source.put("object", "card");
        // Copies only these five keys: a missing one is stored as null and any other key in card
        // is left out.
        for (String key : new String[]{"name", "number", "exp_month", "exp_year", "cvc"}) {
            source.put(key, card.get(key));
        }
        return source;
    }

    private static Map<String, Object> chargeParams(Integer amount, String customerId, String description) {
        Map<String, Object> params = new HashMap<>();
        params.put("amount", amount);
        // Every charge is in euro.
        params.put("currency", "eur");
        params.put("customer", customerId);
        params.put("description", description);
        return params;
    }
}
