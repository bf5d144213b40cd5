/*
 * Makes RadioButtons that sit in different TableRows act as one radio group. addView sets this
 * layout as the click listener of every RadioButton directly inside each row added. onClick then
 * scans all rows and unchecks every RadioButton except the clicked one.
 */
package com.miverel.esafemepro.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;

/**
 * A TableLayout whose RadioButtons, spread over its rows, act as one group: clicking one checks it
 * and unchecks the others.
 */
public class ToggleButtonGroupTableLayout extends TableLayout implements View.OnClickListener {

    public ToggleButtonGroupTableLayout(Context context) {
        super(context);
    }

    public ToggleButtonGroupTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            // Only direct children of rows are scanned; a button nested deeper in a row is neither
            // hooked nor cleared.
            if (row instanceof TableRow) {
                for (int j = 0; j < ((TableRow) row).getChildCount(); j++) {
                    View child = ((TableRow) row).getChildAt(j);
                    if (child instanceof RadioButton && child != v) {
                        ((RadioButton) child).setChecked(false);
                    }
                }
            }
        }
        // Checked after the others are cleared, so the clicked button ends as the only checked
        // one.
        if (v instanceof RadioButton) {
            ((RadioButton) v).setChecked(true);
        }
    }

    /**
     * Rows come in with their buttons already inflated.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Rows added from code are hooked as well, but buttons added to a row after the row itself
        // are not.
        super.addView(child, index, params);
        if (child instanceof TableRow) {
            for (int j = 0; j < ((TableRow) child).getChildCount(); j++) {
                View button = ((TableRow) child).getChildAt(j);
                if (button instanceof RadioButton) {
                    // Replaces any click listener the button already had.
                    button.setOnClickListener(this);
                }
            }
        }
    }
}
