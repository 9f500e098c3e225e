/*
 * Lists the session resources' geofences in a RecyclerView and handles row taps, deletes and a
 * switch that toggles showing geofence names. Adapter positions are one greater than the
 * SparseArray index, so every lookup uses position - 1. A tap opens GeofenceActivity with the
 * geofence's id, name and enabled state as extras. A delete is confirmed in a dialog, sent as a
 * "delete" zone update, and only on success removed from the array and the adapter. Name changes
 * and deletes set the render manager's update flag so the map redraws.
 */
package com.syvozo.gmobile.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.ui.adapters.GeofencesAdapter;
import com.syvozo.gmobile.util.DataManager;
import com.syvozo.gmobile.util.JsonCallback;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.User;
import com.syvozo.gmobile.wialon.resources.Geofence;

import org.json.JSONArray;

public class GeofencesActivity extends BaseActivity {

    private RecyclerView geofencesRecyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private GeofencesAdapter adapter;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geofences);

        geofencesRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_geofences);

        layoutManager = new LinearLayoutManager(this);
        geofencesRecyclerView.setLayoutManager(layoutManager);
        // Tells the RecyclerView its own size does not change when items change.
        geofencesRecyclerView.setHasFixedSize(true);
        
        user = Session.getCurrentSession().getUser();

        // Without resources no adapter is attached and the list stays empty.
        if(Session.getCurrentSession().resources != null) {
            adapter = new GeofencesAdapter(Session.getCurrentSession().resources.getGeofences(), this);

            adapter.setListener(new GeofencesAdapter.Listener() {
                @Override
                public void onItemClicked(int position) {
                    // valueAt takes an index into the array, not a geofence id; e.g. adapter
                    // position 3 maps to index 2.
                    Geofence geofence = Session.getCurrentSession().resources.getGeofences().valueAt(position - 1);
                    Intent intent = new Intent(GeofencesActivity.this, GeofenceActivity.class);
                    intent.putExtra(GeofenceActivity.GEOFENCE_ID, geofence.getId());
                    intent.putExtra(GeofenceActivity.GEOFENCE_NAME, geofence.getName());
                    // The enabled state comes from the user's settings, not from the Geofence
                    // object.
                    intent.putExtra(GeofenceActivity.GEOFENCE_ON, user.isGeofenceEnabled(geofence));
                    GeofencesActivity.this.startActivity(intent);
                }

                @Override
                public void onDeleteGeofence(final int position) {
                    // The array and the geofence are read when the dialog opens, so the confirm
                    // handler deletes the geofence that was shown in the question.
                    final SparseArray<Geofence> geofences = Session.getCurrentSession().resources.getGeofences();
                    final Geofence geofence = geofences.valueAt(position - 1);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Sends the resource id, the geofence id and the "delete"
                                    // action; the local list changes only in onSuccess.
                                    Session.getCurrentSession().updateZone(Session.getCurrentSession().resources.getId(), geofence.getId(), "delete", geofence, new JsonCallback(){

                                        @Override
                                        public boolean onError(int errorCode) {
                                            // Only error code 7 shows a message; the list stays
                                            // unchanged on any error.
                                            if(errorCode == 7){
                                                showSimpleInfoFragment(getString(R.string.error_title), getString(R.string.error_delete_geofence));
                                            }
                                            return super.onError(errorCode);
                                        }

                                        @Override
                                        public void onSuccess(JSONArray jsonArray) {
                                            super.onSuccess(jsonArray);
                                            Session.getCurrentSession().getRenderManager().setShouldUpdate(true);
                                            // Removes the same index that was read for the dialog,
                                            // then notifies using the adapter position, which is
                                            // one higher.
                                            Session.getCurrentSession().resources.getGeofences().removeAt(position - 1);
                                            adapter.notifyItemRemoved(position);
                                            // Counted after the removal; e.g. with 5 geofences and
                                            // position 2 deleted, size is 4 and the range is 5
                                            // items from position 2.
                                            adapter.notifyItemRangeChanged(position, geofences.size() + 1);
                                        }
                                    });
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancelling only closes the dialog.
                                    dialogInterface.dismiss();
                                    break;
                            }
                        }
                    };

                    // The dialog is themed through a ContextThemeWrapper with the myDialog style,
                    // and the geofence name is formatted into the question text.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(GeofencesActivity.this, R.style.myDialog))
                            .setMessage(String.format(getString(R.string.geofence_delete_question), geofence.getName()))
                            .setPositiveButton(android.R.string.yes, listener)
                            .setNegativeButton(android.R.string.no, listener);
                    builder.show();
                }

                @Override
                public void onSwitch(boolean isChecked) {
                    // Stores the show-names preference and flags the map for a redraw.
                    DataManager.setShowGeoNames(GeofencesActivity.this, isChecked);
                    Session.getCurrentSession().getRenderManager().setShouldUpdate(true);
                }
            });
            geofencesRecyclerView.setAdapter(adapter);
        }
    }
}
