/*
 * Screen that only shows the activity_units layout and adds no behaviour of its own.
 */
package com.syvozo.gmobile.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.syvozo.gmobile.R;

public class UnitsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_units);

    }
}
