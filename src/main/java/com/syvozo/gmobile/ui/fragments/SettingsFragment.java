/*
 * Shows the session user's account details and two map switches, and handles logout, email editing
 * and links to other screens. The switches start from shared preferences when the view is built.
 * They are written back only when the fragment is hidden, and only for values that changed.
 * Turning on the location switch depends on the fine location permission, and a granted permission
 * turns the switch back on. An email edit goes to the server first; only on success is the local
 * user JSON changed and the fields redrawn through updateInfo.
 */
package com.syvozo.gmobile.ui.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.ui.AboutCompanyActivity;
import com.syvozo.gmobile.ui.GeofencesActivity;
import com.syvozo.gmobile.ui.InstructionActivity;
import com.syvozo.gmobile.ui.TabActivity;
import com.syvozo.gmobile.ui.dialogs.EditTextDialogFragment;
import com.syvozo.gmobile.ui.dialogs.PermissionsDialog;
import com.syvozo.gmobile.util.JsonCallback;
import com.syvozo.gmobile.wialon.ResponseHandler;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment
        implements View.OnClickListener, EditTextDialogFragment.OnFieldChangedListener {

    /**
     * Request code that onRequestPermissionsResult matches to the location request made from the
     * switch listener.
     */
    private static final int REQUEST_CODE_ASK_LOCATION = 125;

    private SwitchCompat directionSwitch;
    private SwitchCompat myLocationSwitch;
    private TextView name, phone, email;
    /**
     * Last stored values of the two switches. onHiddenChanged reloads them and compares them with
     * the switches to decide what to write.
     */
    private boolean showDirections;
    private boolean showMyLocation;

    private TabActivity tabActivity;
    private SharedPreferences sharedPreferences;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a TabActivity or this cast throws ClassCastException; logout depends on
        // it.
        tabActivity = (TabActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment keeps no reference to its activity.
        tabActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_fragment, container, false);
        name = (TextView) v.findViewById(R.id.account_name);
        phone = (TextView) v.findViewById(R.id.account_phone);
        email = (TextView) v.findViewById(R.id.account_email);

        directionSwitch = (SwitchCompat) v.findViewById(R.id.switch_show_directions);
        myLocationSwitch = (SwitchCompat) v.findViewById(R.id.switch_show_my_location);
        myLocationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Switching on without the permission is undone at once, so the switch only stays
                // on once the permission is granted. Switching off is never blocked.
                if (isChecked && ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    compoundButton.setChecked(false);
                    // When no rationale is due, the system prompt is requested directly; otherwise
                    // PermissionsDialog is shown instead of the prompt.
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                REQUEST_CODE_ASK_LOCATION);
                    } else {
                        PermissionsDialog.getInstance()
                                .show(getActivity().getSupportFragmentManager(), null);
                    }
                }
            }
        });

        v.findViewById(R.id.logout).setOnClickListener(this);
        v.findViewById(R.id.email_layout).setOnClickListener(this);
        v.findViewById(R.id.about_layout).setOnClickListener(this);
        v.findViewById(R.id.instruction_layout).setOnClickListener(this);
        v.findViewById(R.id.geozones).setOnClickListener(this);

        // The same private file that getDataFromPreferences and onHiddenChanged read and write.
        sharedPreferences = getContext().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
        getDataFromPreferences();

        // Setting the location switch to true here re-enters the listener above, which turns it
        // back off if the permission is no longer granted.
        directionSwitch.setChecked(showDirections);
        myLocationSwitch.setChecked(showMyLocation);

        // With WIALON_TYPE_LOCAL the phone row is hidden; updateInfo fills phone only for pro.
        if (Session.getCurrentSession().wialonType == Session.WIALON_TYPE_LOCAL) {
            phone.setVisibility(View.GONE);
        }
        updateInfo();
        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_LOCATION:
                // An empty grantResults array, as on a cancelled request, leaves the switch off.
                // Checking it here passes the listener's test, because the permission is now
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    myLocationSwitch.setChecked(true);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Fills name, email and phone from the session user's JSON. A null user leaves every field as
     * it is. Pro reads email from "pup", local from "prp"; any other type sets only the name.
     */
    void updateInfo() {
        JSONObject user = Session.getCurrentSession().getUser().getData();
        if (user != null) {
            // optString gives an empty string when "nm" is absent, so the name is cleared rather
            // than kept.
            name.setText(user.optString("nm"));
            switch (Session.getCurrentSession().wialonType) {
                case Session.WIALON_TYPE_PRO:
                {
                    JSONObject pup = user.optJSONObject("pup");
                    if (pup != null) {
                        email.setText(pup.optString("email"));
                    }
                    String smsp = Util.getString(user, "smsp");
                    if (smsp != null) {
                        // Only the part before the first comma is shown: "555,abc" puts "555" in
                        // the phone field, and a value with no comma is shown whole.
                        String[] parameters = smsp.split(",");
                        phone.setText(parameters[0]);
                    }
                }
                break;
                case Session.WIALON_TYPE_LOCAL:
                {
                    JSONObject prp = user.optJSONObject("prp");
                    if (prp != null) {
                        email.setText(prp.optString("email"));
                    }
                }
                break;
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.logout:
                logoutButtonClicked();
                break;
            case R.id.email_layout:
                // The dialog gets the current email and the key "email". It is shown through the
                // child fragment manager, so it belongs to this fragment.
                EditTextDialogFragment fragment = new EditTextDialogFragment();
                Bundle args = new Bundle();
                args.putString("value", email.getText().toString());
                args.putString("key", "email");
                fragment.setArguments(args);
                fragment.show(getChildFragmentManager(), "EditField");
                break;
            case R.id.about_layout:
                startActivity(new Intent(getActivity(), AboutCompanyActivity.class));
                break;
            case R.id.instruction_layout:
                Intent intent = new Intent(getActivity(), InstructionActivity.class);
                // Tells InstructionActivity which screen asked for the instructions.
                intent.putExtra(InstructionActivity.ACTIVITY, InstructionActivity.FRAGMENT_SETTINGS);
                startActivity(intent);
                break;
            case R.id.geozones:
                startActivity(new Intent(getActivity(), GeofencesActivity.class));
                break;
        }
    }

    public void getDataFromPreferences() {
        // Both preferences default to false when they were never stored.
        showDirections = sharedPreferences.getBoolean(getContext().getString(R.string.preference_directions_key), false);
        showMyLocation = sharedPreferences.getBoolean(getContext().getString(R.string.preference_my_location_key), false);
    }

    void logoutButtonClicked() {
        // Kept for the reply, which may come after onDetach has cleared tabActivity.
        final TabActivity tabActivity = this.tabActivity;
        // Progress is shown before the request and hidden in logout() below. Both result paths
        // call logout(), so the user is logged out locally even when the server call fails.
        tabActivity.showProgress();
        Session.getCurrentSession().logout(new ResponseHandler() {
            @Override
            public boolean onResultSuccess(JSONObject result) {
                logout();
                return true;
            }

            @Override
            public boolean onResultFailure(int errorCode) {
                logout();
                return true;
            }

            void logout() {
                tabActivity.hideProgress();
                tabActivity.logout();
            }

        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) { // wird gerade unsichtbar
            // The switch states are read before getDataFromPreferences refreshes the fields, so
            // the comparison is with what is stored now. For example, a stored directions value of
            // false with the switch on writes true, and an unchanged switch writes nothing.
            boolean newShowDirection = directionSwitch.isChecked();
            boolean newShowMyLocation = myLocationSwitch.isChecked();
            getDataFromPreferences();
            if (newShowDirection != showDirections) {
                // apply() writes in the background, so hiding does not wait on storage.
                sharedPreferences.edit().putBoolean(getContext().getString(R.string.preference_directions_key), newShowDirection).apply();
            }
            if (newShowMyLocation != showMyLocation) {
                sharedPreferences.edit().putBoolean(getContext().getString(R.string.preference_my_location_key), newShowMyLocation).apply();
            }
        }
    }

    @Override
    public void onFieldChanged(String originalValue, final String value, String key) {
        // Empty input and an unchanged value end here without a server call.
        if (value.isEmpty()) {
            return;
        }

        if (value.equals(originalValue)) {
            return;
        }
        final JSONObject user = Session.getCurrentSession().getUser().getData();
        // The server property is updated first; the local email only changes after the server
        // reports success.
        Session.getCurrentSession().updateItemCustomProperty(
                user.optInt("id"), "email", value,
                new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // The email goes under "pup" for pro and "prp" for local, matching where
                        // updateInfo reads it; any other session type changes nothing locally.
                        switch (Session.getCurrentSession().wialonType) {
                            case Session.WIALON_TYPE_PRO:
                            {
                                try {
                                    // A user JSON without "pup" gets one to hold the email.
                                    if (user.optJSONObject("pup") == null) user.put("pup", new JSONObject());
                                    user.optJSONObject("pup").put("email", value);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                            case Session.WIALON_TYPE_LOCAL:
                            {
                                try {
                                    // A user JSON without "prp" gets one to hold the email.
                                    if (user.optJSONObject("prp") == null) user.put("prp", new JSONObject());
                                    user.optJSONObject("prp").put("email", value);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                        // Redraws name, email and phone from the session user.
                        updateInfo();
                    }

                    @Override
                    public boolean onError(int errorCode) {
                        return false;
                    }
                }
        );
    }

}
