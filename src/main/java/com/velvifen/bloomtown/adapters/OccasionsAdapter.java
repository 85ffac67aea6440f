/*
 * Shows occasions as rows with a recipient name and an event line made of the occasion name
 * followed by the day, a day suffix and the month in brackets. The data lives in ArrayAdapter's
 * own list, which setData replaces. getView reads each occasion's date string as seconds since the
 * epoch and formats it in the device's default time zone and locale.
 */
package com.velvifen.bloomtown.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvifen.bloomtown.R;
import com.velvifen.bloomtown.helpers.DateHelper;
import com.velvifen.bloomtown.models.Occasion;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OccasionsAdapter extends ArrayAdapter<Occasion> {
    private LayoutInflater inflater;

    public OccasionsAdapter(Context context, List<Occasion> values) {
        super(context, R.layout.item_fr_occasions, values);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(List<Occasion> occasions) {
        clear();
        addAll(occasions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            // The row is inflated without a parent, so layout params on the XML root are not
            // applied.
            convertView = inflater.inflate(R.layout.item_fr_occasions, null, false);
            viewHolder = new ViewHolder(
                    (TextView)convertView.findViewById(R.id.occasions_recipient),
                    (TextView)convertView.findViewById(R.id.occasions_event)
            );
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // The stored date is a string of whole seconds, multiplied by 1000 as a long to get
        // milliseconds; for example, "90" becomes 90000 ms. A non-numeric string makes parseLong
        // throw.
        Date occasionDate = new Date(Long.parseLong(getItem(position).getDate()) * 1000);
        Calendar cal = Calendar.getInstance();
        cal.setTime(occasionDate);
        // The day of month runs from 1 to 31 and indexes DateHelper.daySuffixes directly.
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // New formatters are built on every bind. "dd" pads to two digits, so the 5th prints as
        // "05" before its suffix, and "MMMM" gives the full month name.
        DateFormat dayFormat = new SimpleDateFormat("dd");
        DateFormat monthFormat = new SimpleDateFormat("MMMM");
        viewHolder.recipient.setText(getItem(position).getName());
        viewHolder.event.setText(getItem(position).getOccasion() + " (" + dayFormat.format(occasionDate) + DateHelper.daySuffixes[day] + " " + monthFormat.format(occasionDate) + ")");

        return convertView;
    }

    private static class ViewHolder {
        private TextView recipient;
        private TextView event;

        public ViewHolder(TextView recipient, TextView event) {
            this.recipient = recipient;
            this.event = event;
        }
    }
}
