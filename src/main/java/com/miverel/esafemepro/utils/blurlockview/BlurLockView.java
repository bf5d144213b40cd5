/*
 * LinearLayout that builds its own children in code: a title, a line showing the entry, and a
 * keypad whose rows setType() rebuilds. Each key appends to a StringBuilder through type(), which
 * refreshes the display, reports every change through input(), and compares the entry once it
 * reaches the password's length. The left and right buttons keep their labels across rebuilds
 * because setType() reads them before clearing the rows. Changing the password, rebuilding the
 * keypad or pressing the left button clears the entry first.
 */
package com.miverel.esafemepro.utils.blurlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * PIN pad: a title, the characters typed so far, a keypad and two buttons beside the 0 key. The
 * left button is reported to its listener, the right one erases the last character. Once as many
 * characters as the correct password holds are typed, the entry is reported correct or incorrect
 * and cleared.
 */
public class BlurLockView extends LinearLayout {

    public interface OnLeftButtonClickListener {
        void onClick();
    }

    public interface OnPasswordInputListener {
        void correct(String inputPassword);

        void incorrect(String inputPassword);

        void input(String inputPassword);
    }

    /**
     * Rows of the numeric keypad above the last row; 0 sits between the two action buttons in that
     * last row.
     */
    private static final String[][] KEYS_NUMBER = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}};

    private final TextView titleView;
    private final TextView inputView;
    private final LinearLayout keypad;
    /**
     * Not final because setType() replaces them; setLeftButton and setRightButton act on whichever
     * buttons are current.
     */
    private Button leftButton;
    private Button rightButton;

    private final StringBuilder input = new StringBuilder();
    /**
     * An empty password turns off the check in type(), so keys keep appending without reporting
     * correct or incorrect.
     */
    private String correctPassword = "";
    private boolean hideInput = false;
    private OnLeftButtonClickListener onLeftButtonClickListener;
    private OnPasswordInputListener onPasswordInputListener;

    public BlurLockView(Context context) {
        this(context, null);
    }

    public BlurLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        addView(titleView);
        inputView = new TextView(context);
        inputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        addView(inputView);
        keypad = new LinearLayout(context);
        keypad.setOrientation(VERTICAL);
        addView(keypad);
        // Builds the first keypad; both buttons are still null here, so their labels start empty.
        setType(Password.NUMBER, false);
    }

    /**
     * Builds the keypad for this kind of password; hidden input shows a dot per character typed.
     */
    public void setType(Password type, boolean hideInput) {
        this.hideInput = hideInput;
        // Saved before removeAllViews because the new buttons replace these fields.
        CharSequence left = leftButton != null ? leftButton.getText() : "";
        CharSequence right = rightButton != null ? rightButton.getText() : "";
        keypad.removeAllViews();
        if (type == Password.NUMBER) {
            for (String[] row : KEYS_NUMBER) {
                LinearLayout line = addRow();
                for (String key : row) {
                    addKey(line, key);
                }
            }
        }
        LinearLayout last = addRow();
        leftButton = addButton(last, left);
        leftButton.setOnClickListener(v -> {
            clearInput();
            // The entry is cleared before the listener runs, so the listener finds the field
            // empty.
            if (onLeftButtonClickListener != null) onLeftButtonClickListener.onClick();
        });
        if (type == Password.NUMBER) {
            addKey(last, "0");
        }
        rightButton = addButton(last, right);
        rightButton.setOnClickListener(v -> {
            // Backspace on an empty entry does nothing and fires no input() callback.
            if (input.length() > 0) {
                input.deleteCharAt(input.length() - 1);
                showInput();
                if (onPasswordInputListener != null) onPasswordInputListener.input(input.toString());
            }
        });
        // Clearing after a rebuild also shows the entry again with the new hideInput setting.
        clearInput();
    }

    public void setCorrectPassword(String correctPassword) {
        // null is stored as empty, which turns off checking in type().
        this.correctPassword = correctPassword != null ? correctPassword : "";
        clearInput();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setLeftButton(String text) {
        leftButton.setText(text);
    }

    public void setRightButton(String text) {
        rightButton.setText(text);
    }

    public void setOnLeftButtonClickListener(OnLeftButtonClickListener listener) {
        onLeftButtonClickListener = listener;
    }

    public void setOnPasswordInputListener(OnPasswordInputListener listener) {
        onPasswordInputListener = listener;
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        keypad.addView(row);
        return row;
    }

    private Button addButton(LinearLayout row, CharSequence text) {
        Button button = new Button(getContext());
        button.setText(text);
        // Width 0 with weight 1 splits each row evenly, so each of three keys takes a third.
        row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    private void addKey(LinearLayout row, String key) {
        // The lambda captures key, so each button appends its own character.
        addButton(row, key).setOnClickListener(v -> type(key));
    }

    private void type(String key) {
        input.append(key);
        showInput();
        String entry = input.toString();
        if (onPasswordInputListener != null) onPasswordInputListener.input(entry);
        // With password "1234" the fourth key triggers the check; input() has already fired with
        // the full entry, and the field is empty again before correct() or incorrect() runs.
        if (!correctPassword.isEmpty() && entry.length() >= correctPassword.length()) {
            clearInput();
            if (onPasswordInputListener != null) {
                if (entry.equals(correctPassword)) {
                    onPasswordInputListener.correct(entry);
                } else {
                    onPasswordInputListener.incorrect(entry);
                }
            }
        }
    }

    private void clearInput() {
        input.setLength(0);
        showInput();
    }

    private void showInput() {
        if (hideInput) {
            StringBuilder dots = new StringBuilder();
            // One bullet per character, so only the length shows.
            for (int i = 0; i < input.length(); i++) dots.append('\u2022');
            inputView.setText(dots);
        } else {
            inputView.setText(input);
        }
    }
}
