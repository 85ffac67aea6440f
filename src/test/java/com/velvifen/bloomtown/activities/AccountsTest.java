/*
 * Drives the app's account flows through Robolectric and checks each screen's visible result: the
 * main screen's three tabs, the profile list and the screens its rows open, sign-in, password
 * reset, sign-out, email and password changes, and the orders page. Each test starts from
 * AppHost.reset(), often creates or signs in a Firebase user, then opens screens with
 * AppHost.start() or by tapping rows, asserting on views, toasts, intent extras, DAO contents and
 * the current user. Work posted to the main looper only runs when idle() is called, so every
 * helper that triggers UI work calls it before returning.
 */
package com.velvifen.bloomtown.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.dao.DAO;
import com.velvifen.bloomtown.loaders.Backend;
import com.velvifen.bloomtown.models.MyOrder;
import com.velvifen.bloomtown.models.Occasion;
import com.velvifen.bloomtown.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Runs every task queued on the paused main looper, so posted callbacks and fragment
     * transactions finish before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks can post work such as fragment swaps or auth callbacks, so the looper is drained
     * before the caller asserts anything.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Unlike click(), this does not drain the looper; the next click() does it.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Returns the text of the most recent toast, or null if none was shown since the last reset.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps a row of a list on the main screen once it is laid out; returns what the tap started. */
    private static Activity tapRow(Activity a, int listId, int row) {
        // A list that has never been laid out has no child views, so getChildAt(row) would return
        // null without the measure and layout below.
        ListView list = a.findViewById(listId);
        // The 4000 px height lets every row of the profile list be laid out at once, up to the
        // eleven rows seen when signed in.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Passing the row's real view, position and id makes the list's item click listener see
        // the same arguments a user tap would give.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        idle();
        // AppHost.startNext() gives back whatever activity the tap launched; for a tap that only
        // switches the pager, its result is ignored.
        return AppHost.startNext();
    }

    /**
     * Row count of the profile list, which is 8 signed out and 11 signed in in these tests.
     */
    private static int rows(Activity a) {
        return ((ListView) a.findViewById(R.id.profile_listview)).getCount();
    }

    /**
     * Index of the main pager's page: 0 orders, 1 products, 2 profile, as the tab test asserts.
     */
    private static int page(Activity a) {
        return ((ViewPager) a.findViewById(R.id.view_pager)).getCurrentItem();
    }

    /**
     * The class name of the fragment currently in the user screen's container, used to tell which
     * step of a flow is on show.
     */
    private static String shown(Activity a) {
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.user_container)
                .getClass().getSimpleName();
    }

    /**
     * Reads back the drawable resource an ImageView was built from, so tab highlighting can be
     * checked by resource id.
     */
    private static int icon(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Creating the user also leaves them signed in, so the profile tab opened here shows the
     * signed-in rows.
     */
    private static MainActivity signedInProfile() {
        AppHost.reset();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@bloom.ie", "tulip1");
        MainActivity main = AppHost.start();
        click(main, R.id.main_profile_btn);
        return main;
    }

    /**
     * The products tab hides the toolbar and puts the window into fullscreen; the orders and
     * profile tabs show the toolbar with their label and clear the fullscreen flag.
     */
    @Test
    public void mainTabsMoveThePagerLabelIconsAndToolbar() {
        AppHost.reset();
        MainActivity main = AppHost.start();
        View toolbar = main.findViewById(R.id.toolbar);
        TextView label = main.findViewById(R.id.base_toolbar_label);
        assertEquals(View.GONE, toolbar.getVisibility());

        click(main, R.id.main_orders_btn);
        assertEquals(0, page(main));
        assertEquals("Orders", label.getText().toString());
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // The selected tab's icon switches to its pink drawable while the others go back to their
        // plain ones.
        assertEquals(R.drawable.orders_pink, icon(main, R.id.main_orders_img));
        assertEquals(R.drawable.flowers, icon(main, R.id.main_products_img));
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, main.getWindow().getDecorView().getSystemUiVisibility());

        click(main, R.id.main_profile_btn);
        assertEquals(2, page(main));
        assertEquals("Profile", label.getText().toString());
        assertEquals(R.drawable.profile_pink, icon(main, R.id.main_profile_img));
        assertEquals(R.drawable.orders, icon(main, R.id.main_orders_img));

        click(main, R.id.main_products_btn);
        assertEquals(1, page(main));
        assertEquals(View.GONE, toolbar.getVisibility());
        assertEquals(R.drawable.flowers_pink, icon(main, R.id.main_products_img));
        assertEquals(R.drawable.profile, icon(main, R.id.main_profile_img));
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, main.getWindow().getDecorView().getSystemUiVisibility());
    }

    /**
     * Signed out the profile list has 8 rows; signing in brings it to 11 and shifts which row
     * opens which screen.
     */
    @Test
    public void profileRowsFollowTheSignInStateAndOpenTheirScreens() {
        AppHost.reset();
        MainActivity main = AppHost.start();
        click(main, R.id.main_profile_btn);
        assertEquals(8, rows(main));
        // Row 1 opens the occasions list, row 7 the sign-in screen on user page 3, and row 0 only
        // switches the pager to the orders page.
        assertTrue(tapRow(main, R.id.profile_listview, 1) instanceof OccasionsActivity);
        Activity signIn = tapRow(main, R.id.profile_listview, 7);
        assertEquals(3, signIn.getIntent().getIntExtra(UserActivity.USER_PAGE_ID, -1));
        tapRow(main, R.id.profile_listview, 0);
        assertEquals(0, page(main));

        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@bloom.ie", "tulip1");
        // Tapping the profile tab again is what makes the list reflect the new sign-in state
        // before the row count is checked.
        click(main, R.id.main_profile_btn);
        assertEquals(11, rows(main));
        // Each pair is {row, expected USER_PAGE_ID}: rows 2, 3 and 4 open user pages 4, 1 and 0.
        int[][] userPages = {{2, 4}, {3, 1}, {4, 0}};
        for (int[] row : userPages) {
            assertEquals(row[1], tapRow(main, R.id.profile_listview, row[0]).getIntent()
                    .getIntExtra(UserActivity.USER_PAGE_ID, -1));
        }
        // Rows 5 to 9 each open the content screen, passing these page keys in order.
        String[] pages = {"about", "help", "faq", "flowercare", "terms"};
        for (int i = 0; i < pages.length; i++) {
            Activity content = tapRow(main, R.id.profile_listview, 5 + i);
            assertEquals(pages[i], content.getIntent().getStringExtra(ContentActivity.CONTENT_PAGE_ID));
        }
    }

    /**
     * Signed out, row 5 opens the content screen for the flower care page; its stored HTML is
     * rendered with clickable links.
     */
    @Test
    public void contentPageShowsTheStoredHtmlUnderItsTitleWithLiveLinks() {
        AppHost.reset();
        MainActivity main = AppHost.start();
        click(main, R.id.main_profile_btn);
        Activity content = tapRow(main, R.id.profile_listview, 5);
        String screen = AppHost.describe(content);
        // AppHost.describe gives a text dump of the screen, with a nested view indented under its
        // heading, so title and body can be matched together.
        assertTrue(screen, screen.contains("Flower Care\n  Trim the stems at an angle"));
        TextView text = content.findViewById(R.id.content_text);
        // Links only respond to taps when the TextView has a LinkMovementMethod.
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((android.text.Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        // The first URLSpan in the rendered text carries the link target written in the stored
        // HTML.
        assertEquals("https://bloomtown.example/flower-care", links[0].getURL());
    }

    @Test
    public void signInFromTheProfileChecksThenSignsInAndCloses() {
        AppHost.reset();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@bloom.ie", "tulip1");
        FirebaseAuth.getInstance().signOut();
        MainActivity main = AppHost.start();
        click(main, R.id.main_profile_btn);
        Activity user = tapRow(main, R.id.profile_listview, 7);

        // Each try is {email, password, expected toast}, ordered to hit the checks one at a time:
        // empty email, badly formed email, empty password, wrong password, then an unknown user.
        String[][] tries = {
                {"", "x", "Please enter an email address"},
                {"ann@bloom", "x", "Please enter a valid email address"},
                {"ann@bloom.ie", "", "Please enter a password"},
                {"ann@bloom.ie", "rose22", "The password is invalid or the user does not have a password."},
                {"bob@bloom.ie", "tulip1", "There is no user record corresponding to this identifier. The user may have been deleted."}};
        // After every failed try the sign-in screen must stay open.
        for (String[] t : tries) {
            type(user, R.id.signin_email, t[0]);
            type(user, R.id.signin_password, t[1]);
            click(user, R.id.signin_btn);
            assertEquals(t[2], toast());
            assertFalse(user.isFinishing());
        }
        // No failed try may leave anyone signed in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        type(user, R.id.signin_email, "ann@bloom.ie");
        type(user, R.id.signin_password, "tulip1");
        click(user, R.id.signin_btn);
        assertEquals("ann@bloom.ie", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(user.isFinishing());
        // Leaving the profile tab and coming back rebuilds the list, which now has the signed-in
        // row count.
        click(main, R.id.main_products_btn);
        click(main, R.id.main_profile_btn);
        assertEquals(11, rows(main));
    }

    /**
     * The reset form shows the same empty and badly formed email toasts as sign-in; an unknown
     * address leaves the form on screen, while a known one toasts Done! and goes back to the
     * sign-in fragment.
     */
    @Test
    public void forgotPasswordChecksSendsTheResetThenGoesBack() {
        AppHost.reset();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@bloom.ie", "tulip1");
        FirebaseAuth.getInstance().signOut();
        MainActivity main = AppHost.start();
        click(main, R.id.main_profile_btn);
        Activity user = tapRow(main, R.id.profile_listview, 7);
        click(user, R.id.signin_forgot_password);
        assertEquals("ForgotPasswordFragment", shown(user));

        click(user, R.id.forgot_password_btn);
        assertEquals("Please enter an email address", toast());
        type(user, R.id.forgot_password_email, "ann@bloom");
        click(user, R.id.forgot_password_btn);
        assertEquals("Please enter a valid email address", toast());
        type(user, R.id.forgot_password_email, "bob@bloom.ie");
        click(user, R.id.forgot_password_btn);
        assertTrue(toast().startsWith("There is no user record"));
        assertEquals("ForgotPasswordFragment", shown(user));

        type(user, R.id.forgot_password_email, "ann@bloom.ie");
        click(user, R.id.forgot_password_btn);
        assertEquals("Done!", toast());
        assertEquals("SignInFragment", shown(user));
    }

    /**
     * Signing out also deletes the local order and occasion saved here, moves the pager to the
     * products page and returns the profile list to 8 rows.
     */
    @Test
    public void signOutDeletesLocalOrdersAndOccasionsAndShowsProducts() {
        MainActivity main = signedInProfile();
        DAO.saveOrder(new MyOrder());
        DAO.saveOccasion(new Occasion("Mam", "Birthday", "2030-05-01", "1"));
        // Row 10 is the last row of the signed-in list and signs the user out.
        tapRow(main, R.id.profile_listview, 10);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(0, DAO.getOrders().size());
        assertEquals(0, DAO.getOccasions().size());
        assertEquals(1, page(main));
        click(main, R.id.main_profile_btn);
        assertEquals(8, rows(main));
    }

    /**
     * Row 4 opens the change-email form, which first checks for an empty and a badly formed
     * address.
     */
    @Test
    public void changeEmailAsksForARecentSignInThenGoesThrough() {
        MainActivity main = signedInProfile();
        Activity user = tapRow(main, R.id.profile_listview, 4);
        click(user, R.id.change_email_btn);
        assertEquals("Please enter an email address", toast());
        type(user, R.id.change_email_email, "ann.new@bloom");
        click(user, R.id.change_email_btn);
        assertEquals("Please enter a valid email address", toast());

        // Moving the clock six minutes past the sign-in makes the next change ask for
        // reauthentication instead of going straight through.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        type(user, R.id.change_email_email, "ann.new@bloom.ie");
        click(user, R.id.change_email_btn);
        assertEquals("ReauthenticateFragment", shown(user));
        type(user, R.id.reauthenticate_email, "ann@bloom.ie");
        type(user, R.id.reauthenticate_password, "wrong1");
        click(user, R.id.reauthenticate_btn);
        // A wrong password keeps the reauthenticate form up and toasts the auth error.
        assertTrue(toast().startsWith("The password is invalid"));
        type(user, R.id.reauthenticate_password, "tulip1");
        click(user, R.id.reauthenticate_btn);
        // After reauthenticating the change-email form comes back, and the address is typed again
        // before the second submit, which then updates the user and closes the screen.
        assertEquals("ChangeEmailFragment", shown(user));

        type(user, R.id.change_email_email, "ann.new@bloom.ie");
        click(user, R.id.change_email_btn);
        assertEquals("ann.new@bloom.ie", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(user.isFinishing());
    }

    /**
     * Row 3 opens the change-password form, which rejects an empty password and, once the sign-in
     * is six minutes old, asks for reauthentication before changing it.
     */
    @Test
    public void changePasswordChecksAndReauthenticatesWhenTheSignInIsOld() {
        MainActivity main = signedInProfile();
        Activity user = tapRow(main, R.id.profile_listview, 3);
        click(user, R.id.change_password_btn);
        assertEquals("Please enter a password", toast());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        type(user, R.id.change_password_password, "daisy9");
        click(user, R.id.change_password_btn);
        assertEquals("ReauthenticateFragment", shown(user));
        type(user, R.id.reauthenticate_email, "ann@bloom.ie");
        type(user, R.id.reauthenticate_password, "tulip1");
        click(user, R.id.reauthenticate_btn);
        type(user, R.id.change_password_password, "daisy9");
        click(user, R.id.change_password_btn);
        assertTrue(user.isFinishing());
        FirebaseAuth.getInstance().signOut();
        // Signing out and back in with the new password proves the change reached the auth
        // backend.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@bloom.ie", "daisy9").isSuccessful());
    }

    /**
     * Writes an order for the given user id through Backend; the callbacks are empty, and draining
     * the looper lets the write finish before the caller goes on.
     */
    private static void storeOrder(String uid, String product) {
        MyOrder order = new MyOrder();
        order.setUser(uid);
        order.setProductName(product);
        order.setRecipient("Maeve");
        Backend.saveOrder(order, new Backend.SaveOrderCallback() {
            public void onSuccess(MyOrder saved) { }
            public void onError(String error) { }
        });
        idle();
    }

    /**
     * Two orders are stored remotely, only one for the test user, and the user is signed out
     * before the app starts.
     */
    @Test
    public void ordersPageListsTheUsersOrdersAndOpensOne() {
        AppHost.reset();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@bloom.ie", "tulip1");
        storeOrder(FirebaseAuth.getInstance().getCurrentUser().getUid(), "Liffey Lilies");
        storeOrder("someone-else", "Wildflower Posy");
        FirebaseAuth.getInstance().signOut();
        MainActivity main = AppHost.start();
        click(main, R.id.main_profile_btn);
        // Opening the profile while signed out loads no orders into the local store.
        assertEquals(0, DAO.getOrders().size());
        // After signing in, opening the orders tab fetches only the user's own order, so both the
        // DAO and the list hold one.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@bloom.ie", "tulip1");
        click(main, R.id.main_orders_btn);
        assertEquals(1, DAO.getOrders().size());
        assertEquals(1, ((ListView) main.findViewById(R.id.orders_listview)).getCount());

        Activity order = tapRow(main, R.id.orders_listview, 0);
        assertTrue(order instanceof MyOrderActivity);
        String screen = AppHost.describe(order);
        assertTrue(screen, screen.contains("Maeve") && screen.contains("Liffey Lilies"));
    }

    /**
     * With nobody signed in, a locally saved order stays in the DAO after the orders tab opens and
     * is still listed.
     */
    @Test
    public void signedOutTheOrdersLoadFailsAndLocalOrdersStay() {
        AppHost.reset();
        MyOrder local = new MyOrder();
        local.setOrderId("-guest1");
        local.setProductName("Sunflower Sunshine");
        DAO.saveOrder(local);
        MainActivity main = AppHost.start();
        click(main, R.id.main_orders_btn);
        assertEquals(1, ((ListView) main.findViewById(R.id.orders_listview)).getCount());
        assertEquals("Sunflower Sunshine", DAO.getOrders().get(0).getProductName());
    }
}
