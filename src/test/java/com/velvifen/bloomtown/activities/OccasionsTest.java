/*
 * Exercises the occasion reminders: the list reached from the profile, the add and edit form with
 * its date wheel, the exact alarm set for each occasion and the notification its broadcast posts.
 * Occasions are seeded straight into the DAO with save() or entered through the form with
 * remind(), and the results are checked in the DAO, in the remote store through backend(), in the
 * AlarmManager shadow and on screen. Tests that open the form from the list pause and stop the
 * list, then restart and resume it so it shows the new data. drag() is public and also used by
 * PostcodeDeliveryTest to move other wheels.
 */
package com.velvifen.bloomtown.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.adapters.FilterAdapter;
import com.velvifen.bloomtown.dao.DAO;
import com.velvifen.bloomtown.helpers.DateHelper;
import com.velvifen.bloomtown.models.Occasion;
import com.velvifen.bloomtown.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
public class OccasionsTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The app's AlarmManager, whose shadow records the alarms the form schedules.
     */
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /**
     * With nothing stored the list shows an empty message; two seeded occasions are listed with
     * their formatted dates, and tapping a row or the add button starts the form with or without
     * an occasion id.
     */
    @Test
    public void occasionsListFromProfileShowsStoredOccasionsAndOpensTheForm() {
        AppHost.reset();
        MainActivity main = AppHost.start();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
        // Setting the pager to the profile page and draining the looper lets the profile list be
        // built before its row 1 is clicked.
        idle();
        ((ListView) main.findViewById(R.id.profile_listview)).performItemClick(null, 1, 1);
        // Row 1 of the profile list opens the occasions list, which is empty after the reset.
        assertTrue(AppHost.describe(AppHost.startNext()).contains("No occasions yet"));

        save("a", "Ann", "Birthday", new GregorianCalendar(2031, Calendar.MARCH, 5));
        save("b", "Bob", "Anniversary", new GregorianCalendar(2031, Calendar.JUNE, 22));
        // A fresh list activity is built so it reads the two occasions just saved.
        OccasionsActivity list = Robolectric.buildActivity(OccasionsActivity.class).setup().get();
        String screen = AppHost.describe(list);
        // The June occasion is listed above the March one, and day numbers below ten keep a
        // leading zero, as in 05th.
        assertTrue(screen, screen.contains("Bob\n  Anniversary (22nd June)\n  Ann\n  Birthday (05th March)"));
        assertFalse(screen.contains("No occasions yet"));

        ListView rows = list.findViewById(R.id.occasions_listview);
        // The second row belongs to occasion a, matching the order asserted above.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals("a", next().getStringExtra(OccasionActivity.OCCASION_ID));
        list.findViewById(R.id.toolbar_btn_occasion).performClick();
        Intent add = next();
        assertEquals(OccasionActivity.class.getName(), add.getComponent().getClassName());
        assertFalse(add.hasExtra(OccasionActivity.OCCASION_ID));
    }

    /**
     * Adding an occasion rejects a missing name, then a missing occasion, without saving anything;
     * a valid entry is stored locally and remotely and schedules an alarm one day before the
     * chosen date.
     */
    @Test
    public void addOccasionChecksTheFieldsSavesItSetsAnExactAlarmADayEarlierAndListsIt() {
        AppHost.reset();
        ActivityController<OccasionsActivity> list = Robolectric.buildActivity(OccasionsActivity.class).setup();
        list.get().findViewById(R.id.toolbar_btn_occasion).performClick();
        OccasionActivity add = (OccasionActivity) AppHost.startNext();
        // Pausing and stopping the list mirrors it going behind the form, so the later restart and
        // resume reload it.
        list.pause().stop();
        // The same 364 labels the form's wheel offers, used to work out which date a drag picked.
        List<String> dates = DateHelper.getDates(364);
        // Three rows down from the start selects the label at index 3.
        drag(add.findViewById(R.id.add_occasion_date), 3);

        remind(add, "", "Birthday");
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        remind(add, "Ann", "");
        assertEquals("Please enter the occasion", ShadowToast.getTextOfLatestToast());
        assertTrue(DAO.getOccasions().isEmpty());
        remind(add, "Ann", "Birthday");
        assertTrue(add.isFinishing());

        List<Occasion> saved = DAO.getOccasions();
        assertEquals(1, saved.size());
        Occasion occasion = saved.get(0);
        assertEquals("Birthday", backend().get(occasion.getOccasionId()).getOccasion());
        // The occasion's date is stored as whole seconds since the epoch, so it is scaled to
        // milliseconds here.
        long at = Long.parseLong(occasion.getDate()) * 1000;
        assertEquals(dates.get(3), DateHelper.getDate(at, false));
        Calendar today = new GregorianCalendar();
        // Truncating to midnight gives the start of today; the saved date must fall after it and
        // within 40 days.
        today = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        assertTrue(at > today.getTimeInMillis() && at < today.getTimeInMillis() + 40 * DAY);

        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger time is the occasion time minus DAY, so a reminder fires exactly one day
        // ahead.
        assertEquals(at - DAY, alarm.getTriggerAtMs());
        // Both the window length and the repeat interval must be zero, that is an exact alarm that
        // does not repeat.
        assertEquals(0, alarm.getWindowLengthMs() + alarm.getIntervalMs());
        // The pending intent's request code is the occasion's alarm id, which is what lets a later
        // edit replace this alarm.
        assertEquals(Integer.parseInt(occasion.getAlarmId()), shadowOf(alarm.operation).getRequestCode());
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        // The broadcast intent carries the occasion id under the key id and is addressed to the
        // occasions receiver class.
        assertEquals(occasion.getOccasionId(), fire.getStringExtra("id"));
        assertEquals("com.velvifen.bloomtown.receivers.OccasionsBroadcastReceiver", fire.getComponent().getClassName());

        // Resuming the stopped list makes it show the new row with the picked date label.
        list.restart().resume();
        idle();
        assertTrue(AppHost.describe(list.get()).contains("Ann\n  Birthday (" + dates.get(3) + ")"));
    }

    /**
     * Editing reopens the form filled with the saved values and the wheel on the saved date,
     * updates the same occasion in place, and moves its single alarm to the new date.
     */
    @Test
    public void editOccasionOpensFilledOnItsDateUpdatesItEverywhereAndMovesItsAlarm() {
        AppHost.reset();
        ActivityController<OccasionsActivity> list = Robolectric.buildActivity(OccasionsActivity.class).setup();
        list.get().findViewById(R.id.toolbar_btn_occasion).performClick();
        OccasionActivity add = (OccasionActivity) AppHost.startNext();
        list.pause().stop();
        drag(add.findViewById(R.id.add_occasion_date), 5);
        remind(add, "Ann", "Birthday");
        list.restart().resume();
        idle();
        // Kept so the edited alarm can later be compared with this one's trigger time and request
        // code.
        ScheduledAlarm first = shadowOf(alarms).getNextScheduledAlarm();
        String id = DAO.getOccasions().get(0).getOccasionId();

        ListView rows = list.get().findViewById(R.id.occasions_listview);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        OccasionActivity edit = (OccasionActivity) AppHost.startNext();
        list.pause().stop();
        assertEquals("Edit Occasion", ((TextView) edit.findViewById(R.id.toolbar_label)).getText().toString());
        assertEquals("Ann", ((EditText) edit.findViewById(R.id.add_occasion_name)).getText().toString());
        assertEquals("Birthday", ((EditText) edit.findViewById(R.id.add_occasion_occasion)).getText().toString());
        WheelView wheel = edit.findViewById(R.id.add_occasion_date);
        // The form reopens at wheel item 5, the date chosen when adding.
        assertEquals(5, wheel.getCurrentItem());
        // Two more rows from item 5 selects item 7, the label checked below.
        drag(wheel, 2);
        remind(edit, "Anna", "Birthday");
        assertTrue(edit.isFinishing());

        List<Occasion> saved = DAO.getOccasions();
        assertEquals(1, saved.size());
        assertEquals(id, saved.get(0).getOccasionId());
        assertEquals("Anna", backend().get(id).getName());
        // Only one occasion exists remotely, so the edit overwrote rather than added.
        assertEquals(1, backend().size());
        long at = Long.parseLong(saved.get(0).getDate()) * 1000;
        assertEquals(DateHelper.getDates(364).get(7), DateHelper.getDate(at, false));
        // Rescheduling with the same request code replaced the old alarm instead of adding a
        // second one.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ScheduledAlarm moved = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(at - DAY, moved.getTriggerAtMs());
        assertTrue(moved.getTriggerAtMs() > first.getTriggerAtMs());
        assertEquals(shadowOf(first.operation).getRequestCode(), shadowOf(moved.operation).getRequestCode());

        list.restart().resume();
        idle();
        String screen = AppHost.describe(list.get());
        // The old name must be gone from the list, not just the new one present.
        assertTrue(screen, screen.contains("Anna\n") && !screen.contains("Ann\n"));
    }

    /**
     * The date wheel offers 364 labels, starts on the first, and colours the selected item
     * differently from its neighbours while following drags in both directions.
     */
    @Test
    public void dateWheelSelectionFollowsTheDragBothWaysAndHighlightsIt() {
        AppHost.reset();
        OccasionActivity add = Robolectric.buildActivity(OccasionActivity.class).setup().get();
        List<String> dates = DateHelper.getDates(364);
        WheelView wheel = add.findViewById(R.id.add_occasion_date);
        FilterAdapter adapter = (FilterAdapter) wheel.getViewAdapter();
        assertEquals(dates.size(), adapter.getItemsCount());
        assertEquals(dates.get(0), adapter.getSelectedText());
        // Before any drag, item 0's text is black.
        assertEquals(add.getResources().getColor(R.color.black), colour(adapter, 0));

        drag(wheel, 4);
        assertEquals(4, wheel.getCurrentItem());
        assertEquals(dates.get(4), adapter.getSelectedText());
        // After the drag the selected item uses the content colour and the item above it light
        // grey.
        assertEquals(add.getResources().getColor(R.color.content), colour(adapter, 4));
        assertEquals(add.getResources().getColor(R.color.light_grey), colour(adapter, 3));
        // One row back from 4 selects item 3, which takes on the selected colour.
        drag(wheel, -1);
        assertEquals(dates.get(3), adapter.getSelectedText());
        assertEquals(add.getResources().getColor(R.color.content), colour(adapter, 3));
        // Dragging six rows back from item 3 runs past the start, and the wheel stops at item 0.
        drag(wheel, -6);
        assertEquals(0, wheel.getCurrentItem());
        assertEquals(dates.get(0), adapter.getSelectedText());
    }

    /**
     * The reminder broadcast looks the occasion up by the id extra and posts notification 0 titled
     * with the occasion and showing the name, whose tap opens the main screen.
     */
    @Test
    public void reminderBroadcastPostsTheOccasionNotificationThatOpensMain() throws Exception {
        AppHost.reset();
        save("k1", "Ann", "Birthday", new GregorianCalendar(2031, Calendar.MARCH, 5));
        // The broadcast is sent by action and default category, the same id extra the alarm's
        // intent carries.
        app.sendBroadcast(new Intent("android.media.action.DISPLAY_NOTIFICATION")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("id", "k1"));
        idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("Birthday", shadowOf(shown).getContentTitle());
        assertEquals("Ann", shadowOf(shown).getContentText());
        // Firing the content intent and draining the looper records the activity start checked
        // next.
        shown.contentIntent.send();
        idle();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    /**
     * Fills the name and occasion fields, taps remind and drains the looper; an empty string
     * leaves that field empty to trigger its check.
     */
    private static void remind(OccasionActivity screen, String name, String occasion) {
        ((EditText) screen.findViewById(R.id.add_occasion_name)).setText(name);
        ((EditText) screen.findViewById(R.id.add_occasion_occasion)).setText(occasion);
        screen.findViewById(R.id.remind_btn).performClick();
        idle();
    }

    /** A vertical touch drag of the given number of rows (positive: towards later items). */
    public static void drag(WheelView wheel, int rows) {
        // All events share one timestamp.
        long t = SystemClock.uptimeMillis();
        // The gesture starts at y = 1000 so a drag of several rows stays on positive coordinates.
        float y = 1000;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // One move event per row; moving the finger up (y decreasing) advances the wheel to later
        // items.
        for (int i = 0; i < Math.abs(rows); i++) {
            View row = wheel.getChildAt(0);
            // Uses the first child's height as the row height, or 48 dp if no row is laid out yet;
            // at density 1.0 that is 48 px, so a drag of 3 rows ends at y = 1000 − 3 × 48 = 856.
            int height = row != null && row.getHeight() > 0 ? row.getHeight()
                    : Math.round(48 * wheel.getResources().getDisplayMetrics().density);
            y -= Integer.signum(rows) * height;
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        // Releasing at the final position lets the wheel settle on the row it was dragged to.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
    }

    /**
     * The text colour of one wheel item's label, read from the view the adapter builds for that
     * index.
     */
    private static int colour(FilterAdapter adapter, int index) {
        return ((TextView) adapter.getItemView(index).findViewById(R.id.filter_item)).getCurrentTextColor();
    }

    /**
     * Stores an occasion directly in the DAO with the given id, its date as whole seconds since
     * the epoch.
     */
    private static void save(String id, String name, String what, Calendar date) {
        Occasion occasion = new Occasion(name, what, String.valueOf(date.getTimeInMillis() / 1000), "1");
        occasion.setOccasionId(id);
        DAO.saveOccasion(occasion);
    }

    private static Map<String, Occasion> backend() {
        final Map<String, Occasion> stored = new HashMap<>();
        // Reads everything under occasions/guest once, keyed by each child's key, so saved
        // occasions can be checked remotely.
        FirebaseDatabase.getInstance().getReference("occasions/guest").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) {
                    stored.put(child.getKey(), child.getValue(Occasion.class));
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The listener only runs when the looper is drained; without this the map would come back
        // empty.
        idle();
        return stored;
    }

    /**
     * Pops the next activity intent the application started, or null if none is pending.
     */
    private Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
