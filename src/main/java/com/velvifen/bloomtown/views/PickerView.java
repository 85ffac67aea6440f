/*
 * Compound view that shows a non-looping wheel list, a footer label and a done button, and passes
 * wheel selections and done clicks to one optional listener. Every constructor calls init, so the
 * child views exist before any setter runs. setItems loads the entries and attaches the selection
 * relay, and setFooter fills in the footer text and shows it.
 */
package com.velvifen.bloomtown.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvifen.bloomtown.R;
import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;

import java.util.List;

public class PickerView extends RelativeLayout {
    private View rootView;
    protected LoopView loopView;
    private TextView tvFooter;
    protected Button bDone;
    /**
     * Holds a single listener that each call to setOnPickerListener replaces; when it is null,
     * events are dropped.
     */
    private OnPickerListener onPickerListener;

    public interface OnPickerListener {
        public void onItemSelected(int index);
        public void onDoneButtonClicked();
    }

    public PickerView(Context context) {
        super(context);
        init(context);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(Context context) {
        // Passing this as the root attaches the layout to this view and returns this, so the
        // lookups below search its inflated children.
        rootView = inflate(context, R.layout.picker_view, this);
        loopView = (LoopView) rootView.findViewById(R.id.loopView);
        loopView.setNotLoop();
        loopView.setCenterTextColor(Color.WHITE);
        tvFooter = (TextView) rootView.findViewById(R.id.tvFooter);
        bDone = rootView.findViewById(R.id.bDone);
        bDone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is checked at click time, so one set after init still gets the
                // click.
                if (onPickerListener != null) {
                    onPickerListener.onDoneButtonClicked();
                }
            }
        });
    }

    public void setItems(List<String> items) {
        loopView.setItems(items);
        // The wheel's listener is attached only here, so selections are forwarded only after
        // setItems has run.
        loopView.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (onPickerListener != null) {
                    onPickerListener.onItemSelected(index);
                }
            }
        });
        loopView.setTextSize(20);
    }

    public void setOnPickerListener(OnPickerListener listener) {
        onPickerListener = listener;
    }

    public void setFooter(String footerText) {
        tvFooter.setText(footerText);
        // Setting the visibility shows the footer even if the layout starts with it hidden.
        tvFooter.setVisibility(VISIBLE);
    }
}
