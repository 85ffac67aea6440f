// Stand-in for the android-wheel widget (kankan.wheel), written for this project: only the members this app calls.
package kankan.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * Vertical list of visibleItems rows centred on the current item; a vertical drag of one row
 * height moves the current item by one (drag up = next item).
 */
public class WheelView extends LinearLayout {
    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;
    private int visibleItems = 5;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private SparseArray<View> rowsByIndex = new SparseArray<View>();
    private float lastY;
    private float dragDistance;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildRows();
        }

        @Override
        public void onInvalidated() {
            rebuildRows();
        }
    };

    public WheelView(Context context) {
        super(context);
        init();
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        if (viewAdapter != null) {
            viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        viewAdapter = adapter;
        rowsByIndex = new SparseArray<View>();
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        rebuildRows();
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Clamps index into the adapter's range; on a change rebuilds the rows, then tells listeners. */
    public void setCurrentItem(int index) {
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        int clamped = Math.max(0, Math.min(index, count - 1));
        if (clamped == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = clamped;
        // Rows first, so the views of both values exist when listeners look them up.
        rebuildRows();
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, old, currentItem);
        }
        // Drawn again on the next pass, as a wheel redraws, with what the caller set meanwhile.
        post(this::rebuildRows);
    }

    public void setVisibleItems(int count) {
        visibleItems = Math.max(1, count);
        rebuildRows();
    }

    public void setWheelViewBackgroundResource(int resId) {
        setBackgroundResource(resId);
    }

    /** Shadows are not drawn by this stand-in. */
    public void disableShadows() {
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private int rowHeight() {
        View first = getChildCount() > 0 ? getChildAt(0) : null;
        if (first != null && first.getHeight() > 0) {
            return first.getHeight();
        }
        return Math.round(48 * getResources().getDisplayMetrics().density);
    }

    /** Rebuilds the visible rows; a view is handed back as convertView only for the same index. */
    private void rebuildRows() {
        int height = rowHeight();
        removeAllViews();
        if (viewAdapter == null) {
            return;
        }
        SparseArray<View> previous = rowsByIndex;
        rowsByIndex = new SparseArray<View>();
        int count = viewAdapter.getItemsCount();
        int first = currentItem - visibleItems / 2;
        for (int i = first; i < first + visibleItems; i++) {
            View row = null;
            if (i >= 0 && i < count) {
                row = viewAdapter.getItem(i, previous.get(i), this);
                if (row != null) {
                    rowsByIndex.put(i, row);
                }
            } else {
                row = viewAdapter.getEmptyItem(null, this);
            }
            if (row == null) {
                row = new View(getContext());
                row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
            }
            if (row.getParent() == null) {
                addView(row);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragDistance = 0;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            default:
                dragDistance += lastY - event.getY();
                lastY = event.getY();
                int height = rowHeight();
                while (dragDistance >= height) {
                    dragDistance -= height;
                    setCurrentItem(currentItem + 1);
                }
                while (dragDistance <= -height) {
                    dragDistance += height;
                    setCurrentItem(currentItem - 1);
                }
                return true;
        }
    }
}
