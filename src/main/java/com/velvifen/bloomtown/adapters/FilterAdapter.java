/*
 * Supplies text rows for a filter wheel, styling the selected index large and black and all other
 * indices smaller and light grey. Each view it builds is stored by index for getItemView. The
 * selection is a plain int set from outside, and rows already built keep their old style until the
 * wheel requests them again.
 */
package com.velvifen.bloomtown.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvifen.bloomtown.R;

import java.util.ArrayList;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class FilterAdapter extends AbstractWheelTextAdapter {
    private ArrayList<String> items;
    private View[] itemView;
    /**
     * Starts at the first item, and must stay inside the list for getSelectedText to work.
     */
    private int selectedItem = 0;

    public FilterAdapter(Context context, ArrayList<String> items) {
        super(context, R.layout.item_filter_date, NO_RESOURCE);

        this.items = items;

        // The array is sized once from the list, so the list must not grow later, because getItem
        // and getItemView index into this array.
        itemView = new View[items.size()];

        setItemTextResource(R.id.filter_item);
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        // The superclass inflates or recycles the item_filter_date row. The text is then set
        // directly, since getItemText returns null.
        View view = super.getItem(index, convertView, parent);
        TextView dateWheelItem = (TextView) view.findViewById(R.id.filter_item);
        dateWheelItem.setText(items.get(index));
        if (index == selectedItem) {
            dateWheelItem.setTextColor(context.getResources().getColor(R.color.black));
            // Pixels, matching getDimension.
            dateWheelItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.filter_text_size_in_focus));
        } else {
            dateWheelItem.setTextColor(context.getResources().getColor(R.color.light_grey));
            dateWheelItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.filter_text_size_out_focus));
        }
        // Stores the latest view for this index; getItemView returns null for an index that has
        // never been built.
        itemView[index] = view;
        return view;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return null;
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

    @Override
    public View getItemView(int index) {
        return itemView[index];
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public String getSelectedText() {
        return items.get(selectedItem);
    }

    /**
     * Returns -1 when the text is not in the list.
     */
    public int getItemPos(String item) {
        return items.indexOf(item);
    }
}
