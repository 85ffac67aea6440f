/*
 * Lets the user add a new occasion or edit a stored one, picking its date on a wheel, saving it to
 * the backend and the local store, and scheduling a reminder. Whether an OCCASION_ID extra arrived
 * decides the mode. In edit mode the stored occasion fills the fields and the wheel; in add mode a
 * fresh Occasion is built on save. The remind button checks the two text fields, reads the date
 * from the wheel adapter, which the changing listener keeps in step, and calls the backend. Only
 * its success callback writes locally, sets the alarm one day before the chosen date and closes
 * the screen.
 */
package com.velvifen.bloomtown.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.adapters.FilterAdapter;
import com.velvifen.bloomtown.dao.DAO;
import com.velvifen.bloomtown.fragments.ProgressDialogFragment;
import com.velvifen.bloomtown.helpers.DateHelper;
import com.velvifen.bloomtown.helpers.ToastHelper;
import com.velvifen.bloomtown.loaders.Backend;
import com.velvifen.bloomtown.models.Occasion;
import com.velvifen.bloomtown.receivers.OccasionsBroadcastReceiver;

import java.util.Random;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

public class OccasionActivity extends BaseActivity {

    /**
     * Intent extra key for the id of the occasion to edit; when it is absent the screen adds a new
     * occasion.
     */
    public static final String OCCASION_ID = "OCCASION_ID";

    /**
     * Null in add mode and the stored occasion id in edit mode; every add/edit branch below tests
     * it.
     */
    private String mOccasionId;

    private EditText mNameText;
    private EditText mOccasionText;
    private WheelView wheelView;
    private ProgressDialogFragment pdf;

    /**
     * Loaded from DAO in edit mode and changed in place on save; in add mode it is created only
     * once the remind button passes its checks.
     */
    private Occasion mOccasion;

    public static void show(Activity activity, String occasionId) {
        final Intent intent = new Intent(activity, OccasionActivity.class);

        // A null or empty id sends no extra, so onCreate sees null and opens in add mode;
        // OccasionsActivity passes "" for its add button and relies on this.
        if (!TextUtils.isEmpty(occasionId)) {
            intent.putExtra(OCCASION_ID, occasionId);
        }

        activity.startActivity(intent);
        animationRightToLeft(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_occasion);

        mOccasionId = getIntent().getStringExtra(OCCASION_ID);
        showCloseButton();

        if(mOccasionId != null) {
            setLabel(R.string.edit_occasion_label);
        }
        else {
            setLabel(R.string.add_occasion_label);
        }
        
        wheelView = (WheelView) findViewById(R.id.add_occasion_date);
        pdf = new ProgressDialogFragment();
        mNameText = (EditText) findViewById(R.id.add_occasion_name);
        mOccasionText = (EditText) findViewById(R.id.add_occasion_occasion);

        //This can be set in XML also
        mOccasionText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mOccasionText.setSingleLine();

        if(mOccasionId != null) {
            mOccasion = DAO.getOccasion(mOccasionId);
            mNameText.setText(mOccasion.getName());
            mOccasionText.setText(mOccasion.getOccasion());

            // Dates are stored as a string of Unix seconds, so they are multiplied by 1000 for the
            // millisecond API: a stored "100" becomes 100000 ms. The formatted text is then looked
            // up among the wheel rows.
            String date = DateHelper.getDate(Long.parseLong(mOccasion.getDate()) * 1000, false);

            createFilter(wheelView, date);
        }
        else {
            createFilter(wheelView, "");
        }

        findViewById(R.id.remind_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The adapter's selected text is kept current by the changing listener set in
                // createFilter, so this reads the row the wheel rests on.
                FilterAdapter filterWheelAdapter = (FilterAdapter) wheelView.getViewAdapter();
                final String selectedDate = filterWheelAdapter.getSelectedText();

                final long timestamp = DateHelper.getTimestampWithYear(selectedDate,false);

                // Converts back to the stored seconds form: 1500 ms becomes "1", because integer
                // division drops the leftover milliseconds.
                final String timestampString = String.valueOf(timestamp / 1000);

                // The name is checked before the occasion text, so only the first empty field is
                // reported and nothing is sent.
                if (TextUtils.isEmpty(mNameText.getText().toString())) {
                    ToastHelper.showErrorToast(OccasionActivity.this, R.string.error_occasion_name_empty);
                }
                else if (TextUtils.isEmpty(mOccasionText.getText().toString())) {
                    ToastHelper.showErrorToast(OccasionActivity.this, R.string.error_occasion_occasion_empty);
                } else {
                    // The dialog stays up until one of the backend callbacks dismisses it.
                    pdf.show(getSupportFragmentManager(), "");

                    if(mOccasionId != null) {

                        // The loaded occasion is changed before the backend answers, so on error
                        // the in-memory copy already holds the new values while the local store
                        // keeps the old ones.
                        mOccasion.setName(mNameText.getText().toString());
                        mOccasion.setOccasion(mOccasionText.getText().toString());
                        mOccasion.setDate(timestampString);

                        Backend.updateOccasion(mOccasion, new Backend.UpdateOccasionCallback() {
                            @Override
                            public void onSuccess(Occasion occasion) {
                                // The local copy is saved only after the backend accepts the
                                // update.
                                DAO.saveOccasion(mOccasion);
                                int alarmId = Integer.parseInt(occasion.getAlarmId());
                                // The reminder fires one day before the chosen date. 24*60*60*1000
                                // is 86,400,000 ms, which fits in an int, and it is subtracted
                                // from the long millisecond timestamp. The alarm id comes from the
                                // occasion the backend returns.
                                setAlarm(timestamp - (24 * 60 * 60 * 1000), alarmId, occasion.getOccasionId());

                                pdf.dismiss();
                                ToastHelper.showSuccessView(OccasionActivity.this);
                                onBackPressed();
                            }

                            @Override
                            public void onError(String message) {
                                pdf.dismiss();
                                ToastHelper.showErrorToast(OccasionActivity.this, message);
                            }
                        });
                    }
                    else {
                        // The alarm id is a random number from 0 to 99999. It is stored as a
                        // string with the occasion and parsed back to an int in the callback for
                        // use as the PendingIntent request code.
                        Random random = new Random();

                        mOccasion = new Occasion(
                                mNameText.getText().toString(),
                                mOccasionText.getText().toString(),
                                timestampString,
                                String.valueOf(random.nextInt(100000))
                        );

                        Backend.saveOccasion(mOccasion, new Backend.SaveOccasionCallback() {
                            @Override
                            public void onSuccess(Occasion occasion) {
                                // Same order as the edit path: local save, then the alarm, then
                                // close.
                                DAO.saveOccasion(mOccasion);

                                int alarmId = Integer.parseInt(occasion.getAlarmId());

                                setAlarm(timestamp - (24 * 60 * 60 * 1000), alarmId, occasion.getOccasionId());

                                pdf.dismiss();
                                ToastHelper.showSuccessView(OccasionActivity.this);
                                onBackPressed();
                            }

                            @Override
                            public void onError(String message) {
                                pdf.dismiss();
                                ToastHelper.showErrorToast(OccasionActivity.this, message);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Fills the wheel with the dates from DateHelper.getDates(364) and selects the row for
     * occasionDate, or the first row when it is empty. The adapter's own selection is set along
     * with the wheel's, so getSelectedText in the click handler agrees with what is shown.
     */
    private void createFilter(final WheelView wheelView, String occasionDate) {
        wheelView.setWheelViewBackgroundResource(android.R.color.transparent);
        wheelView.disableShadows();
        wheelView.setVisibleItems(5);

        final FilterAdapter filterWheelAdapter = new FilterAdapter(this, DateHelper.getDates(364));
        wheelView.setViewAdapter(filterWheelAdapter);
        wheelView.setCurrentItem(filterWheelAdapter.getSelectedItem());
        filterWheelAdapter.notifyDataChangedEvent();

        if(occasionDate == "") {
            wheelView.setCurrentItem(0);
            filterWheelAdapter.setSelectedItem(0);
        }
        else {
            // The formatted date from onCreate is looked up among the wheel rows, and its row
            // becomes both the wheel position and the adapter selection.
            final int pos = filterWheelAdapter.getItemPos(occasionDate);
            wheelView.setCurrentItem(pos);
            filterWheelAdapter.setSelectedItem(pos);
        }

        wheelView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The selection is recorded first. An item view or its filter_item TextView can
                // be missing; the NullPointerException is only logged, and the rows keep their
                // colours on that change.
                filterWheelAdapter.setSelectedItem(newValue);
                try{

                    TextView dateWheelOldItem = (TextView) wheel.getViewAdapter().getItemView(oldValue).findViewById(R.id.filter_item);
                    TextView dateWheelNewItem = (TextView) wheel.getViewAdapter().getItemView(newValue).findViewById(R.id.filter_item);

                    dateWheelOldItem.setTextColor(getResources().getColor(R.color.light_grey));
                    dateWheelNewItem.setTextColor(getResources().getColor(R.color.content));

                }catch (NullPointerException e){
                    Log.e("FILTER"," ERROR "+e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * time is in epoch milliseconds, as RTC_WAKEUP needs, and id reaches
     * OccasionsBroadcastReceiver as the "id" extra.
     */
    private void setAlarm(long time, int alarmId, String id){
        final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, OccasionsBroadcastReceiver.class);
        intent.setAction("android.media.action.DISPLAY_NOTIFICATION");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // alarmId is the request code. A PendingIntent with the same id and an equal intent
        // matches the earlier one, FLAG_UPDATE_CURRENT replaces its extras, and setting an alarm
        // for it replaces the earlier alarm, so an alarm set again with the same id reschedules
        // the reminder rather than adding a second one.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, alarmId, intent.putExtra("id", id), PendingIntent.FLAG_UPDATE_CURRENT);

        // From KitKat on, plain alarms may be delivered late, so setExact fires once at the exact
        // time. Earlier versions repeat every day.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            am.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }
}
