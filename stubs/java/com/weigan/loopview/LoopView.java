// Stand-in for the LoopView widget (com.weigan.loopview), written for this project: only the members this app calls.
package com.weigan.loopview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws its items as text lines centred on the selected one; a vertical drag of one line height
 * moves the selection by one (drag up = next item), wrapping around unless setNotLoop was called.
 */
public class LoopView extends View {
    private static final int VISIBLE_LINES = 7;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> items = new ArrayList<String>();
    private OnItemSelectedListener listener;
    private boolean loop = true;
    private int centerTextColor = Color.BLACK;
    private int outerTextColor = Color.GRAY;
    private float textSizePx;
    private int selected = 0;
    private float lastY;
    private float dragDistance;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setTextAlign(Paint.Align.CENTER);
        setTextSize(16);
    }

    public void setNotLoop() {
        loop = false;
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
        invalidate();
    }

    /** Replaces the items and selects the first one. */
    public void setItems(List<String> items) {
        this.items = items == null ? new ArrayList<String>() : new ArrayList<String>(items);
        selected = 0;
        invalidate();
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Text size in sp. */
    public void setTextSize(float size) {
        if (size > 0) {
            textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
            paint.setTextSize(textSizePx);
            requestLayout();
            invalidate();
        }
    }

    public int getSelectedItem() {
        return selected;
    }

    /** Moves the selection (clamped, or wrapped when looping) and tells the listener on a change. */
    public void setCurrentPosition(int position) {
        int size = items.size();
        if (size == 0) {
            return;
        }
        int next = loop ? ((position % size) + size) % size : Math.max(0, Math.min(position, size - 1));
        if (next != selected) {
            selected = next;
            invalidate();
            if (listener != null) {
                listener.onItemSelected(selected);
            }
        }
    }

    private float lineHeight() {
        return textSizePx * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize((int) Math.ceil(lineHeight() * VISIBLE_LINES), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * This stub draws flat, evenly spaced rows with no divider lines, unlike the real widget,
     * which draws its rows bent as on a turning drum.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int size = items.size();
        if (size == 0) {
            return;
        }
        float line = lineHeight();
        float centerY = getHeight() / 2f;
        float baselineOffset = -(paint.ascent() + paint.descent()) / 2f;
        int half = (int) Math.ceil(getHeight() / line / 2f);
        for (int offset = -half; offset <= half; offset++) {
            int index = selected + offset;
            if (loop) {
                index = ((index % size) + size) % size;
            } else if (index < 0 || index >= size) {
                continue;
            }
            paint.setColor(offset == 0 ? centerTextColor : outerTextColor);
            canvas.drawText(items.get(index), getWidth() / 2f, centerY + offset * line + baselineOffset, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragDistance = 0;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            // This stub treats ACTION_UP like a move, so a fling keeps no momentum and the wheel
            // never snaps or animates on release. The real widget scrolls on with inertia after a
            // fling and then settles on an item.
            default:
                dragDistance += lastY - event.getY();
                lastY = event.getY();
                float line = lineHeight();
                while (line > 0 && dragDistance >= line) {
                    dragDistance -= line;
                    setCurrentPosition(selected + 1);
                }
                while (line > 0 && dragDistance <= -line) {
                    dragDistance += line;
                    setCurrentPosition(selected - 1);
                }
                return true;
        }
    }
}
