/*
 * Builds the about screen in code as one padded TextView showing the about text, with no layout
 * file.
 */
package com.syvozo.gmobile.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.syvozo.gmobile.R;

/**
 * Plain about screen.
 */
public class AboutCompanyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // Padding is 32 raw pixels on each side, so its visible size changes with screen density.
        text.setPadding(32, 32, 32, 32);
        text.setText(R.string.about_text);
        setContentView(text);
    }
}
