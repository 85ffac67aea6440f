/*
 * Robolectric tests drive the real order screens from a product's send button. They go through the
 * recipient form, the card choice and message, and the sender form. Depending on sign-in, the flow
 * ends at the payment options or at payment. Other tests cover card photos from the camera and the
 * library, the account step after a signed-out payment, and reordering a stored order. Each test
 * resets AppHost, starts MainActivity, and acts through private helpers that find the shown view
 * by id, click or type, and idle the main looper so posted work finishes before asserting. A
 * StripeStandIn server runs around every test, with the Stripe library pointed at it.
 */
package com.velvifen.bloomtown;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.*;
import com.stripe.Stripe;
import com.velvifen.bloomtown.activities.*;
import com.velvifen.bloomtown.dao.DAO;
import com.velvifen.bloomtown.fragments.*;
import com.velvifen.bloomtown.helpers.DateHelper;
import com.velvifen.bloomtown.loaders.Backend;
import com.velvifen.bloomtown.models.*;
import com.velvifen.bloomtown.stubs.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.text.SimpleDateFormat;
import java.util.*;

import javax.imageio.ImageIO;

/**
 * Robolectric runs the Android framework inside the JVM, so the looper, toasts, permission
 * requests and started activities below are its shadows and can be inspected.
 */
@RunWith(RobolectricTestRunner.class)
public class SendFlowersTest {

    private StripeStandIn stripe;

    /**
     * Stripe.apiKey and the API base are static, so after this every Stripe call made by app code
     * in the test goes to the StripeStandIn's URL.
     */
    @Before
    public void startStripe() {
        stripe = new StripeStandIn().start();
        Stripe.apiKey = "sk_test_bloomtown";
        Stripe.overrideApiBase(stripe.baseUrl());
    }

    /**
     * Each test creates a new StripeStandIn in the method above, so the one started for this test
     * is stopped here.
     */
    @After
    public void stopStripe() {
        stripe.stop();
    }

    /**
     * The signed-out happy path; o is fetched once and checked after each save, which shows the
     * forms write into the activity's own MyOrder.
     */
    @Test
    public void aProductIsSentThroughRecipientCardMessageAndSenderToThePaymentOptions() {
        AppHost.reset();
        MainActivity main = AppHost.start();
        Product product = DAO.getProducts().get(0);
        OrderActivity order = send(main, product);
        MyOrder o = order.getOrder();
        // A new order starts pending and copies the product's name, photo path and price.
        assertEquals("pending " + product.getName() + " " + product.getPhoto() + " " + product.getPrice(),
                o.getStatus() + " " + o.getProductName() + " " + o.getProductPhoto() + " " + o.getAmount());

        // Recipient: the date button opens the picker on the first date (today only before 10:00); a drag picks the next.
        List<String> dates = DateHelper.getDates(364, true, Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 10);
        click(order, R.id.bDeliveryDate);
        assertTrue(order.findViewById(R.id.datePicker).isShown());
        assertEquals(dates.get(0), text(order, R.id.bDeliveryDate));
        // A 50 pixel upward drag on the loop view moves the choice from the first to the second
        // date, and the button text follows it.
        drag(order.findViewById(R.id.loopView), -50);
        assertEquals(dates.get(1), text(order, R.id.bDeliveryDate));
        click(order, R.id.bDone);
        assertFalse(order.findViewById(R.id.datePicker).isShown());
        // The postcode button only answers with this toast; the saved postcode becomes Dublin
        // without input.
        expect(order, R.id.bPostCode, "We currently only deliver to Dublin");
        type(order, R.id.recipient_name, "Aoife Byrne");
        type(order, R.id.recipient_address1, "12 Baggot Street");
        type(order, R.id.recipient_address3, "Dublin 2");
        click(order, R.id.recipient_save_btn);
        // isoDate turns the picker's text back into the yyyy-MM-dd form the order stores.
        assertEquals("Aoife Byrne 12 Baggot Street Dublin 2 Dublin " + isoDate(dates.get(1)),
                o.getRecipient() + " " + o.getAddress1() + " " + o.getAddress3() + " " + o.getPostcode() + " " + o.getDeliveryDate());

        // Card: the shop's card; its front, then the message on its back.
        click(order, R.id.card_bloomtown_btn);
        // The shop's card is a drawable resource uri, not a photo file.
        assertTrue(order.getOrderImage().toString().endsWith("drawable/card"));
        assertEquals("Front of card", text(order, R.id.message_card_label));
        ((ViewPager) order.findViewById(R.id.message_card)).setCurrentItem(1);
        assertEquals("Back of card", text(order, R.id.message_card_label));
        // The back of the card must carry text before it can be saved.
        expect(order, R.id.message_save_btn, "Please enter a message");
        type(order, R.id.card_photo_message, "Happy birthday!");
        click(order, R.id.message_save_btn);
        assertEquals("Happy birthday!", o.getMessage());

        // Sender, signed out: on to the payment options.
        type(order, R.id.sender_name, "Ciara Walsh");
        type(order, R.id.sender_email, "ciara@example.ie");
        type(order, R.id.sender_number, "0871234567");
        click(order, R.id.sender_save_btn);
        assertEquals("Ciara Walsh ciara@example.ie 0871234567", o.getSender() + " " + o.getSenderEmail() + " " + o.getSenderNumber());
        // Signed out, the sender step leads to the payment options; the signed-in test below ends
        // at PaymentFragment instead.
        assertTrue(shown(order) instanceof PaymentOptionsFragment);
    }

    /**
     * Each expect clicks save with exactly one field still missing or invalid, so the toasts show
     * the order in which each form checks its fields.
     */
    @Test
    public void theFormsStopAtTheirFirstFailingCheckAndASignedInSenderGoesToPayment() {
        AppHost.reset();
        MainActivity main = AppHost.start();
        // Creating the user also signs it in, which changes where the sender step leads.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ciara@example.ie", "bloom123");
        OrderActivity order = send(main, DAO.getProducts().get(1));
        expect(order, R.id.recipient_save_btn, "Please enter the recipient's name");
        type(order, R.id.recipient_name, "Aoife Byrne");
        expect(order, R.id.recipient_save_btn, "Please enter a delivery date");
        // Opening the picker alone sets its first date, which is enough to pass the date check.
        click(order, R.id.bDeliveryDate);
        expect(order, R.id.recipient_save_btn, "Please enter the first line of the address");
        type(order, R.id.recipient_address1, "12 Baggot Street");
        click(order, R.id.recipient_save_btn);
        click(order, R.id.card_bloomtown_btn);
        // Skipping the message step means no message is required on this path.
        click(order, R.id.base_toolbar_btn_skip);

        expect(order, R.id.sender_save_btn, "Please enter your name");
        type(order, R.id.sender_name, "Ciara Walsh");
        expect(order, R.id.sender_save_btn, "Please enter your email address");
        // ciara@example has no dot after the @ and is rejected as invalid.
        type(order, R.id.sender_email, "ciara@example");
        expect(order, R.id.sender_save_btn, "Please enter a valid email address");
        type(order, R.id.sender_email, "ciara@example.ie");
        expect(order, R.id.sender_save_btn, "Please enter your phone number");
        type(order, R.id.sender_number, "0871234567");
        click(order, R.id.sender_save_btn);
        assertTrue(shown(order) instanceof PaymentFragment);
    }

    @Test
    public void deliveryDatesOfferTodayOnlyBeforeTen() {
        // RecipientFragment asks for getDates(364, true, hour < 10); both branches, whatever the hour now.
        String today = DateHelper.getDate(System.currentTimeMillis(), true);
        // Copied into ArrayLists because remove below changes them.
        List<String> withToday = new ArrayList<>(DateHelper.getDates(364, true, true));
        List<String> fromTomorrow = new ArrayList<>(DateHelper.getDates(364, true, false));
        assertFalse(fromTomorrow.contains(today));
        Calendar lastDay = Calendar.getInstance();
        lastDay.add(Calendar.DATE, 365);
        withToday.remove(today);
        // withToday covers day 0 to day 364 and fromTomorrow day 1 to day 365. Removing day 0 from
        // one and day 365 from the other leaves day 1 to day 364 in both.
        fromTomorrow.remove(DateHelper.getDate(lastDay.getTimeInMillis(), true));
        assertEquals(withToday, fromTomorrow);
    }

    @Test
    @Config(shadows = FileImageDecoder.class)
    public void theCardTakesACameraPhotoAfterAskingForPermissionsOrALibraryPhoto() throws Exception {
        AppHost.reset();
        OrderActivity order = send(AppHost.start(), DAO.getProducts().get(0));
        type(order, R.id.recipient_name, "Aoife Byrne");
        type(order, R.id.recipient_address1, "12 Baggot Street");
        click(order, R.id.bDeliveryDate);
        click(order, R.id.recipient_save_btn);
        // Registers MediaScanner under the media authority, so the app's request for a camera
        // output uri reaches it.
        Robolectric.setupContentProvider(MediaScanner.class, "media");

        // Camera: storage and camera are asked for together; storage granted with camera denied opens no camera.
        click(order, R.id.card_camera_btn);
        // All three permissions are asked for in one request, in this order.
        assertEquals(Arrays.asList(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA),
                Arrays.asList(shadowOf(order).getLastRequestedPermission().requestedPermissions));
        // Grants the two storage permissions and denies the camera.
        answerPermissions(order, 2);
        assertEquals("Permission Denial: can't use the camera.", ShadowToast.getTextOfLatestToast());
        // Null means no capture intent was started; see startedForResult.
        assertNull(startedForResult(order, MediaStore.ACTION_IMAGE_CAPTURE));
        click(order, R.id.card_camera_btn);
        // The second tap is answered with one grant, and this time the capture intent is started.
        answerPermissions(order, 1);
        Intent camera = startedForResult(order, MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera app writes a 2048x1024 PNG to the file its output uri stands for, and answers OK.
        assertEquals(MediaScanner.URI, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // MediaScanner.call kept the path the app asked for; the test acts as the camera app by
        // writing the image there.
        File capture = new File(MediaScanner.scanned);
        ImageIO.write(new BufferedImage(2048, 1024, BufferedImage.TYPE_INT_RGB), "png", capture);
        shadowOf(order).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        File card = new File(order.getOrderImage().getPath());
        // The card image is a new file, not the capture itself; here 2048x1024 comes back as
        // 1024x512.
        assertNotEquals(capture, card);
        BufferedImage scaled = ImageIO.read(card);
        assertEquals("1024x512", scaled.getWidth() + "x" + scaled.getHeight());
        assertTrue(shown(order) instanceof MessageFragment);
        // A drawable present means the scaled file was decoded, which relies on FileImageDecoder.
        assertNotNull(((ImageView) visible(order, R.id.card_photo_image)).getDrawable());

        // Library: storage is held now, so the picker opens at once.
        order.onBackPressed();
        click(order, R.id.card_library_btn);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The library is reached through a chooser intent. The picked content uri becomes the
        // order image unchanged, with no copy or scaling.
        shadowOf(order).receiveResult(startedForResult(order, Intent.ACTION_CHOOSER), Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertEquals(picked, order.getOrderImage());
        assertTrue(shown(order) instanceof MessageFragment);
    }

    @Test
    public void afterASignedOutPaymentAnAccountIsCreatedOrSignedIntoOrSkipped() {
        AppHost.reset();
        MainActivity main = AppHost.start();
        OrderActivity order = paidOrder(main);
        // The email field arrives filled from the order's sender email, so the password is the
        // first complaint. Once the email is emptied, its message wins, so the email is checked
        // before the password.
        expect(order, R.id.create_account_btn, "Please enter a password");
        type(order, R.id.create_account_email, "");
        expect(order, R.id.create_account_btn, "Please enter an email address");
        type(order, R.id.create_account_email, "ciara@");
        expect(order, R.id.create_account_btn, "Please enter a valid email address");
        type(order, R.id.create_account_email, "ciara@example.ie");
        type(order, R.id.create_account_password, "bloom123");
        click(order, R.id.create_account_btn);
        // Creating the account signs in, links the order to the new uid and writes the Stripe
        // customer from the user map set in paidOrder.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(uid, read("orders/" + order.getOrder().getOrderId() + "/user"));
        assertEquals("cus_1", read("users/" + uid + "/stripe"));
        // Afterwards MainActivity is started on page 0.
        assertEquals(0, nextMainPage());

        Backend.signOut();
        order = paidOrder(main);
        // The sign-in form arrives with the sender's email already filled in.
        click(order, R.id.create_account_signin);
        assertEquals("ciara@example.ie", text(order, R.id.signin_email));
        type(order, R.id.signin_password, "bloom123");
        click(order, R.id.signin_btn);
        assertEquals(uid, read("orders/" + order.getOrder().getOrderId() + "/user"));
        assertEquals(0, nextMainPage());

        Backend.signOut();
        order = paidOrder(main);
        click(order, R.id.base_toolbar_btn_skip);
        // Skipping leaves the order without a user and opens MainActivity on page 1 instead.
        assertNull(read("orders/" + order.getOrder().getOrderId() + "/user"));
        assertEquals(1, nextMainPage());
    }

    @Test
    public void aStoredOrderInStockIsReorderedWithItsRecipientAtTheCurrentPrice() {
        AppHost.reset();
        AppHost.start();
        // The stored order was saved at 3000 with coupon SPR10; see showStored.
        MyOrderActivity stored = showStored("-LbtP0002sunflowers");
        assertTrue(AppHost.describe(stored).contains("Sunflower Sunshine\n  delivered\n  12 Baggot Street"));
        stored.findViewById(R.id.myorder_reorder_btn).performClick();
        OrderActivity order = (OrderActivity) AppHost.startNext();
        idle();
        MyOrder o = order.getOrder();
        // The double space is the empty coupon. The reorder keeps the recipient, but takes the
        // product's current 3500 over the stored 3000 and drops SPR10.
        assertEquals("pending 3500  Aoife Byrne", o.getStatus() + " " + o.getAmount() + " " + o.getCoupon() + " " + o.getRecipient());
        assertEquals("Aoife Byrne", text(order, R.id.recipient_name));
        click(order, R.id.bDeliveryDate);
        click(order, R.id.recipient_save_btn);
        click(order, R.id.card_bloomtown_btn);

        // The back of the card is filled from the order, and skip takes it.
        ((ViewPager) order.findViewById(R.id.message_card)).setCurrentItem(1);
        assertEquals("Happy birthday!", text(order, R.id.card_photo_message));
        click(order, R.id.base_toolbar_btn_skip);
        assertEquals("Happy birthday!", o.getMessage());
        assertEquals("Ciara Walsh", text(order, R.id.sender_name));

        // Paid: stored as a new order, as the payment steps store it; the old one is still listed.
        Backend.saveOrder(o, new Backend.SaveOrderCallback() {
            public void onSuccess(MyOrder saved) { DAO.saveOrder(saved); }
            public void onError(String error) { }
        });
        idle();
        assertEquals(2, DAO.getOrders().size());
        assertEquals("delivered", DAO.getOrder("-Ord1").getStatus());
        assertEquals("pending", DAO.getOrder(o.getOrderId()).getStatus());
    }

    @Test
    public void aStoredOrderOutOfStockAsksForAnotherFlowerAndKeepsItsRecipient() {
        AppHost.reset();
        AppHost.start();
        showStored("-LbtP0009gone").findViewById(R.id.myorder_reorder_btn).performClick();
        AppHost.startNext();
        // The stored product -LbtP0009gone cannot be reordered, so a dialog naming the recipient
        // appears instead of the order screens.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("another flower for Aoife Byrne"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        MainActivity main = (MainActivity) AppHost.startNext();
        // The MainActivity started from the dialog carries the old order, so its recipient
        // survives the change of flower.
        assertEquals("Aoife Byrne", main.getOrder().getRecipient());

        ((ViewPager) main.findViewById(R.id.products_viewpager)).setCurrentItem(2);
        OrderActivity order = send(main, DAO.getProduct("-LbtP0003lilies"));
        MyOrder o = order.getOrder();
        // The new product's name and price replace the old ones, while the recipient is kept.
        assertEquals("Liffey Lilies 4000 Aoife Byrne", o.getProductName() + " " + o.getAmount() + " " + o.getRecipient());
        assertEquals("Aoife Byrne", text(order, R.id.recipient_name));
    }

    /** Stores order -Ord1 locally, as the orders page keeps them, and shows it in MyOrderActivity. */
    private static MyOrderActivity showStored(String productId) {
        // Only the fields the reorder tests check are set; the amount and coupon differ from a
        // fresh order so re-pricing and the dropped coupon show.
        MyOrder o = new MyOrder();
        o.setOrderId("-Ord1");
        o.setProductId(productId);
        o.setProductName("Sunflower Sunshine");
        o.setAmount("3000");
        o.setCoupon("SPR10");
        o.setStatus("delivered");
        o.setRecipient("Aoife Byrne");
        o.setAddress1("12 Baggot Street");
        o.setMessage("Happy birthday!");
        o.setSender("Ciara Walsh");
        DAO.saveOrder(o);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyOrderActivity.class).putExtra(MyOrderActivity.ORDER_ID, "-Ord1");
        return Robolectric.buildActivity(MyOrderActivity.class, intent).setup().get();
    }

    /** An order paid while signed out, as CardDetailsFragment leaves it: stored, user map set, account step shown. */
    private static OrderActivity paidOrder(MainActivity main) {
        OrderActivity order = send(main, DAO.getProducts().get(0));
        order.getOrder().setSenderEmail("ciara@example.ie");
        // The callback does nothing; the idle at the end lets the save finish before the account
        // step reads the order.
        Backend.saveOrder(order.getOrder(), new Backend.SaveOrderCallback() {
            public void onSuccess(MyOrder saved) { }
            public void onError(String error) { }
        });
        HashMap<String, String> user = new HashMap<>();
        user.put("stripe", "cus_1");
        user.put("card", "4242");
        // The user map holds the Stripe customer and card that account creation later writes under
        // users/<uid>.
        order.setUser(user);
        order.getSupportFragmentManager().beginTransaction().replace(R.id.order_container, CreateAccountFragment.newInstance()).commit();
        idle();
        return order;
    }

    /** Robolectric's legacy ImageDecoder lacks SDK 35's nCreate(fd, length, ...), which ImageView.setImageURI(file://) reaches. */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
            // Wraps the descriptor in a stream and hands it to the stream decoder with a 4096-byte
            // buffer.
            return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[4096], src);
        }
    }

    /** The system's media provider, as far as Android's camera intent uses it: a content uri for the output file. */
    public static class MediaScanner extends ContentProvider {
        /**
         * The one uri every call hands back, whatever path is asked for.
         */
        static final Uri URI = Uri.parse("content://media/external/images/media/1");
        /**
         * Static so the test can read the path after the app's call; each call overwrites it.
         */
        static String scanned;
        /**
         * Keeps the requested file path and returns the fixed URI under EXTRA_STREAM.
         */
        public Bundle call(String method, String path, Bundle extras) {
            scanned = path;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, URI);
            return out;
        }
        public boolean onCreate() { return true; }
        /**
         * The remaining provider methods return empty answers.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Answers the last permission request as the system's dialog would: the first ones granted, the rest denied. */
    private static void answerPermissions(Activity a, int granted) {
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        // New int arrays hold 0, the granted value, so only entries from granted onward are set to
        // -1 (denied). For example, three asked with granted 2 gives {0, 0, -1}.
        int[] results = new int[asked.length];
        Arrays.fill(results, granted, asked.length, -1);
        // The application-level grant matches the results, so later permission checks by the app
        // see the same state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Arrays.copyOf(asked, granted));
        // The answer arrives as the result of the request-permissions activity, carrying the names
        // and results extras.
        shadowOf(a).receiveResult(startedForResult(a, "android.content.pm.action.REQUEST_PERMISSIONS"), Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    private static Intent startedForResult(Activity a, String action) {
        ShadowActivity.IntentForResult next;
        // Drains started-for-result intents until one has the action. Skipped intents are
        // consumed, and null comes back when the queue runs out.
        while ((next = shadowOf(a).getNextStartedActivityForResult()) != null && !action.equals(next.intent.getAction())) { }
        return next == null ? null : next.intent;
    }

    private static int nextMainPage() {
        // Consumes the next started activity, so each call checks a new one; -1 comes back if the
        // page extra is missing.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next.getIntExtra(MainActivity.MAIN_START_PAGE, -1);
    }

    private static Object read(String path) {
        Object[] found = new Object[1];
        // A single read. The idle lets the listener run; found stays null if it has not fired by
        // then or the path holds nothing.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { found[0] = snapshot.getValue(); }
            public void onCancelled(DatabaseError error) { }
        });
        idle();
        return found[0];
    }

    /** Taps the send button on the product's page and starts the OrderActivity it asks for. */
    private static OrderActivity send(MainActivity main, Product product) {
        ViewGroup pager = (ViewGroup) main.findViewById(R.id.products_viewpager);
        // Matches pages by the description shown rather than by position, and clicks the send
        // button of every page that matches.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.product_desc)).getText().toString().equals(product.getDesc())) {
                page.findViewById(R.id.product_send_btn).performClick();
            }
        }
        OrderActivity order = (OrderActivity) AppHost.startNext();
        idle();
        return order;
    }

    private static String isoDate(String shown) {
        Calendar cal = Calendar.getInstance();
        // Steps a day at a time from today until DateHelper's text matches, so shown must be text
        // it makes for today or a later day.
        while (!DateHelper.getDate(cal.getTimeInMillis(), true).equals(shown)) {
            cal.add(Calendar.DATE, 1);
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }

    private static void drag(View view, float dy) {
        long t = SystemClock.uptimeMillis();
        // Down, move and up at one timestamp at x=10, from y=200 to 200+dy; a negative dy drags
        // upward.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 200 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 200 + dy, 0));
    }

    /** The shown view with the id (the card pager holds a hidden one too). */
    private static View visible(Activity a, int id) {
        return find(a.getWindow().getDecorView(), id);
    }

    private static View find(View view, int id) {
        // Depth-first; a hidden view is skipped together with all its children, and the first
        // shown match wins.
        View found = view.isShown() && view.getId() == id ? view : null;
        for (int i = 0; found == null && view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), id);
        }
        return found;
    }

    private static void click(Activity a, int id) {
        visible(a, id).performClick();
        // Idling after the click lets fragment transactions and posted work finish before the
        // caller asserts.
        idle();
    }

    private static void expect(Activity a, int button, String toast) {
        click(a, button);
        // Reads the latest toast, so if the click shows none, an earlier toast is compared
        // instead.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) visible(a, id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) visible(a, id)).getText().toString();
    }

    private static android.support.v4.app.Fragment shown(OrderActivity order) {
        // The fragment that currently fills the order container, which is where each step of the
        // flow is shown.
        return order.getSupportFragmentManager().findFragmentById(R.id.order_container);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
