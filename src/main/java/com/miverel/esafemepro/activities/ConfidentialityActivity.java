/*
 * Static screen that only inflates the confidentiality layout; it holds no state and does not talk
 * to the service.
 */
package com.miverel.esafemepro.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.miverel.esafemepro.R;

/**
 * Shows the confidentiality text.
 */
public class ConfidentialityActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confidentiality);
    }
}
