/*
 * Shows one geofence, chosen by the id passed in the launching intent, with its name and a
 * visibility switch. Tapping the name opens a text dialog whose result comes back through
 * onFieldChanged. There the new name is written to the Geofence at once and reverted if the server
 * update fails. Toggling the switch sends the new enabled state straight through User.enableZone.
 */
package com.syvozo.gmobile.ui;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.ui.dialogs.EditTextDialogFragment;
import com.syvozo.gmobile.util.JsonCallback;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.User;
import com.syvozo.gmobile.wialon.resources.Geofence;

import org.json.JSONArray;

public class GeofenceActivity extends BaseActivity implements View.OnClickListener, EditTextDialogFragment.OnFieldChangedListener{

    /**
     * The three extra keys are filled by GeofencesActivity when it starts this screen.
     */
    public static final String GEOFENCE_ID = "geo_id";
    public static final String GEOFENCE_NAME = "geo_name";
    public static final String GEOFENCE_ON = "geo_on";
    /**
     * Passed as the "key" argument of the edit dialog.
     */
    public static final String KEY_NAME = "Название";

    private TextView geofenceNameTextView;
    private SwitchCompat showGeofenceSwitch;

    private User user;
    private Geofence geofence;

    private String geofenceName;
    private int geofenceId;
    private boolean isGeoOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geofence);

        geofenceNameTextView = (TextView) findViewById(R.id.geofence_name);
        showGeofenceSwitch = (SwitchCompat) findViewById(R.id.show_geofence);
        // Falls back to -1 when the extra is missing.
        geofenceId = getIntent().getIntExtra(GEOFENCE_ID, -1);
        geofenceName = getIntent().getStringExtra(GEOFENCE_NAME);
        // A missing extra counts as enabled.
        isGeoOn = getIntent().getBooleanExtra(GEOFENCE_ON, true);

        geofenceNameTextView.setText(geofenceName);
        user = Session.getCurrentSession().getUser();
        // get looks the geofence up by its id key, not by list position; SparseArray.get returns
        // null for an absent key.
        geofence = Session.getCurrentSession().resources.getGeofences().get(geofenceId);
        // The check state is set before the listener is attached, so showing the initial state
        // does not send an enable request.
        showGeofenceSwitch.setChecked(isGeoOn);

        showGeofenceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveGeofenceEnable(isChecked);
            }
        });

        findViewById(R.id.name_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.name_layout:
                // Passes the name currently shown, so after a rename the dialog opens with the new
                // name.
                openEditTextDialog(KEY_NAME, geofenceNameTextView.getText().toString());
                break;
        }
    }

    public void openEditTextDialog(String key, String value){
        EditTextDialogFragment editTextDialogFragment = new EditTextDialogFragment();
        Bundle args = new Bundle();
        args.putString("key", key);
        args.putString("value", value);
        editTextDialogFragment.setArguments(args);
        editTextDialogFragment.show(getSupportFragmentManager(), "EditField");
    }

    @Override
    public void onFieldChanged(final String originalValue, final String value, String key) {
        // Empty or unchanged input sends nothing; e.g. renaming "A" to "A" makes no request.
        if(!value.isEmpty() && !value.equals(originalValue)) {
            // The new name is set before updateZone so the request carries it; onError puts the
            // original back.
            geofence.setName(value);
            JsonCallback jsonCallback = new JsonCallback(){

                @Override
                public boolean onError(int errorCode) {
                    geofence.setName(originalValue);
                    // Only error code 7 gets a dialog; other codes go straight to the base
                    // handler.
                    if(errorCode == 7) {
                        showSimpleInfoFragment(getString(R.string.error_title), getString(R.string.error_rename_geofence));
                    }
                    return super.onError(errorCode);
                }

                @Override
                public void onSuccess(JSONArray jsonArray) {
                    geofenceName = value;
                    geofenceNameTextView.setText(value);
                    // Marks the map rendering as stale so the new name is drawn.
                    Session.getCurrentSession().getRenderManager().setShouldUpdate(true);
                    super.onSuccess(jsonArray);
                }
            };

            user.updateZone(geofence, jsonCallback);
        }
    }

    /**
     * No callback is passed, so the switch is not reverted if the request fails.
     */
    public void saveGeofenceEnable(boolean isOn){
        user.enableZone(geofence, isOn);
    }

}
