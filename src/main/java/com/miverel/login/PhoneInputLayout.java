/*
 * EditText holding the phone number; the getter strips all whitespace, so "06 12 34 56 78" reads
 * as "0612345678".
 */
package com.miverel.login;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Phone number field of the registration screens.
 */
public class PhoneInputLayout extends EditText {

    /**
     * Only the XML constructor exists, so the field comes from layouts and cannot be built in code
     * from a Context alone.
     */
    public PhoneInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPhoneNumber(String phoneNumber) {
        setText(phoneNumber);
    }

    /**
     * The number as typed, without spaces.
     */
    public String getPhoneNumber() {
        return getText().toString().replaceAll("\\s", "");
    }
}
