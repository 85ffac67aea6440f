// Stand-in for the android-wheel widget (kankan.wheel), written for this project: only the members this app calls.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Adapter whose rows are a layout (or a plain TextView) showing getItemText(index). */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
    public static final int NO_RESOURCE = 0;

    protected Context context;
    protected LayoutInflater inflater;
    protected int itemResourceId;
    protected int itemTextResourceId;
    private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    /** Text for the row at index; null leaves the row's text untouched. */
    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        // With NO_RESOURCE this stub builds a plain, unstyled TextView. android-wheel builds a
        // TextView only for its own text-view resource constant and gives no view for NO_RESOURCE.
        View view = convertView != null ? convertView : newView(parent);
        CharSequence text = getItemText(index);
        TextView textView = findTextView(view);
        // android-wheel turns a null text into an empty string before setText. This stub skips
        // setText instead, so a reused row keeps its old text.
        if (text != null && textView != null) {
            textView.setText(text);
        }
        return view;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        if (convertView != null) {
            return convertView;
        }
        return itemResourceId == NO_RESOURCE ? null : inflater.inflate(itemResourceId, parent, false);
    }

    private View newView(ViewGroup parent) {
        if (itemResourceId == NO_RESOURCE) {
            return new TextView(context);
        }
        return inflater.inflate(itemResourceId, parent, false);
    }

    private TextView findTextView(View view) {
        if (itemTextResourceId == NO_RESOURCE) {
            return view instanceof TextView ? (TextView) view : null;
        }
        View found = view.findViewById(itemTextResourceId);
        return found instanceof TextView ? (TextView) found : null;
    }

    @Override
    public View getItemView(int index) {
        return null;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    public void notifyDataChangedEvent() {
        for (DataSetObserver observer : new ArrayList<DataSetObserver>(observers)) {
            observer.onChanged();
        }
    }

    public void notifyDataInvalidatedEvent() {
        for (DataSetObserver observer : new ArrayList<DataSetObserver>(observers)) {
            observer.onInvalidated();
        }
    }
}
