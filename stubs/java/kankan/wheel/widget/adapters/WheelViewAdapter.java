// Stand-in for the android-wheel widget (kankan.wheel), written for this project: only the members this app calls.
package kankan.wheel.widget.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/** Supplies the row views of a WheelView. */
public interface WheelViewAdapter {
    int getItemsCount();

    View getItem(int index, View convertView, ViewGroup parent);

    /** View for a slot before the first or after the last item; may be null. */
    View getEmptyItem(View convertView, ViewGroup parent);

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);

    /** App-specific extra: the last view built for an index, or null. */
    View getItemView(int index);
}
