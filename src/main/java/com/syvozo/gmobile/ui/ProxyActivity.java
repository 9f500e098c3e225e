/*
 * Starts InstructionActivity on the first launch and LoginActivity otherwise, adding the same
 * extra that marks this proxy as the caller in both cases.
 */
package com.syvozo.gmobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.syvozo.gmobile.util.DataManager;

public class ProxyActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;
        if (DataManager.isFirstLaunch(getApplicationContext())) {
            intent = new Intent(this, InstructionActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        intent.putExtra(InstructionActivity.ACTIVITY, InstructionActivity.ACTIVITY_PROXY);
        startActivity(intent);
    }

}
