/*
 * Checks that GeofencesAdapter puts a header at position 0 and one row per geofence after it,
 * ordered by SparseArray key rather than by insertion.
 */
package com.syvozo.gmobile.ui.adapters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.SparseArray;
import android.widget.FrameLayout;

import com.syvozo.gmobile.wialon.resources.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeofencesAdapterTest {

    @Test
    public void rowZeroIsTheHeaderAndRowNShowsGeofenceNMinusOneInKeyOrder() {
        SparseArray<Geofence> data = new SparseArray<>();
        // Key 7 goes in first, yet SparseArray keeps keys sorted, so key 3, First, becomes row 1
        // and key 7, Second, row 2.
        data.put(7, new Geofence("Second", 3, 100));
        data.put(3, new Geofence("First", 3, 100));
        Context context = RuntimeEnvironment.getApplication();
        GeofencesAdapter adapter = new GeofencesAdapter(data, context);
        // Two geofences plus the header make three items.
        assertEquals(3, adapter.getItemCount());
        assertEquals(GeofencesAdapter.HEADER, adapter.getItemViewType(0));
        assertEquals(GeofencesAdapter.VIEW, adapter.getItemViewType(2));

        GeofencesAdapter.ItemHolder row =
                (GeofencesAdapter.ItemHolder) adapter.onCreateViewHolder(new FrameLayout(context), GeofencesAdapter.VIEW);
        adapter.onBindViewHolder(row, 1);
        assertEquals("First", row.geofenceNameTextView.getText().toString());
        adapter.onBindViewHolder(row, 2);
        assertEquals("Second", row.geofenceNameTextView.getText().toString());
    }
}
