/*
 * Draws a map whose base tiles come from the session's maps server. On top are a cached tile
 * overlay built from the render manager's graphic layer template and a marker for the track's
 * unit. EventMachine events, received while the view exists, move the marker, swap its icon or set
 * flags. updateState runs on resume and whenever the fragment is shown again, and acts on those
 * flags. After a new track it reloads the track tiles, the marker and the zoom, and it asks the
 * render manager to show only the track layer when the manager says visibility needs updating.
 */
package com.syvozo.gmobile.ui.fragments;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.tileprovider.CacheTileProvider;
import com.syvozo.gmobile.util.WialonTileSourceTrack;
import com.syvozo.gmobile.util.WialonTilesSource;
import com.syvozo.gmobile.wialon.EventMachine;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.render.Layer;
import com.syvozo.gmobile.wialon.render.RenderManager;
import com.syvozo.gmobile.wialon.unit.Unit;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.util.SimpleInvalidationHandler;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

/**
 * Shows the render layer named "track" over base map tiles, with a marker for that layer's unit.
 * TRACK_CREATED marks the track for a full reload on the next updateState.
 */
public class TrackFragment extends Fragment implements EventMachine.EventListener, View.OnClickListener, MapEventsReceiver {
    /**
     * File extension given to both tile sources.
     */
    public final static String EXTENSION = ".png";

    private MapView mMapView;

    /**
     * Set only by getLayerInfo, which leaves it unchanged when the track layer is absent.
     */
    private Layer layer;
    Unit unit;
    /**
     * Created once by updateMarker and reused; null until a unit is known.
     */
    Marker marker;
    CacheTileProvider tileProvider;

    public boolean shouldUpdateLayerVisibility = true;
    private boolean showNewTrack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Initialize view
        View v = inflater.inflate(R.layout.map_fragment, container, false);

        mMapView = (MapView) v.findViewById(R.id.map_view);
        setupMap();
        setupTrackOverlay();
        mMapView.addOnFirstLayoutListener(new MapView.OnFirstLayoutListener() {
            @Override
            public void onFirstLayout(View view, int left, int top, int right, int bottom) {
                // Zooming to a bounding box depends on the view's size, so the track is zoomed
                // again once the first layout has given the map a size.
                if (layer != null)
                    zoomToLayer(layer);
            }
        });

        v.findViewById(R.id.zoom_in_btn).setOnClickListener(this);
        v.findViewById(R.id.zoom_out_btn).setOnClickListener(this);

        // A fresh view starts with an empty map, so the next updateState loads the track.
        showNewTrack = true;
        shouldUpdateLayerVisibility = true;
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with removeListener in onDestroyView, so events only reach a live map view.
        EventMachine.getInstance().addListener(this);
    }

    void getLayerInfo() {
        Layer layer = Session.getCurrentSession().getRenderManager().getLayers().get(RenderManager.LAYER_TRACK);
        if (layer != null) {
            this.layer = layer;
            // The unit is looked up by the layer's unit id and is null if the session holds no
            // such unit; updateMarker then does nothing.
            this.unit = Session.getCurrentSession().units.get(layer.getUnitId());
        }
    }

    public void setupMap() {
        mMapView.setTilesScaledToDpi(true);
        mMapView.setMultiTouchControls(true);
        final MapEventsOverlay overlay = new MapEventsOverlay(this);
        // Index 0 places the events overlay below the others, so the marker and track overlays get
        // touches first and only unhandled taps reach it.
        mMapView.getOverlays().add(0, overlay);

        String server = Session.getCurrentSession().getServer().getMapsUrl();
        String mapId = "map";
        String[] baseUrl = {server};
        // Both tile sources take the same numeric arguments and extension; only the name and the
        // URLs differ.
        mMapView.setTileSource(new WialonTilesSource(mapId, 2, 18, 256, EXTENSION, baseUrl));
    }

    public void setupTrackOverlay() {
        String graphicTemplate = Session.getCurrentSession().getRenderManager().getGraphicLayersTemplate();

        WialonTileSourceTrack tileSourceTrack = new WialonTileSourceTrack("track", 2, 18, 256, EXTENSION, new String[]{graphicTemplate});
        tileProvider = new CacheTileProvider(getActivity().getApplicationContext(), tileSourceTrack);
        // Redraws the map each time a track tile finishes loading.
        tileProvider.setTileRequestCompleteHandler(new SimpleInvalidationHandler(mMapView));
        mMapView.getOverlays().add(new TilesOverlay(tileProvider, getActivity().getBaseContext()));
    }

    public void updateMarker() {
        if (unit != null) {
            if (marker == null) {
                // The marker and its info window are made once and added to the overlays; later
                // calls only update the title, snippet, position and icon.
                marker = new Marker(mMapView);
                MarkerInfoWindow infoWindow = new MarkerInfoWindow(R.layout.popup_marker, mMapView);
                marker.setInfoWindow(infoWindow);
                mMapView.getOverlays().add(marker);
            }

            marker.setTitle(unit.getName());
            // The snippet is the unit's speed, formatted by the unit_speed string resource.
            marker.setSnippet(getContext().getString(R.string.unit_speed, unit.position.getSpeed()));
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            GeoPoint center = new GeoPoint(unit.position.getLat(), unit.position.getLon());
            marker.setPosition(center);
            if (unit.image != null) {
                marker.setIcon(new BitmapDrawable(getResources(), unit.image));
            } else {
                // The default icon is shown until UNITS_IMAGE_UPDATED for this unit's id swaps in unit.image.
                unit.downloadImage(getContext());
                marker.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.default_car_icon));
            }

        }

    }

    @Override
    public void onEvent(int event, Object data) {
        switch (event) {
            case EventMachine.UNITS_UPDATED:
                // updateUnitLocation looks this fragment's unit up in the payload by unit id.
                if (data instanceof SparseArray) {
                    updateUnitLocation((SparseArray) data);
                }
                break;
            case EventMachine.UNITS_IMAGE_UPDATED:
                if (data instanceof Unit) {
                    if (unit != null) {
                        if (unit.id == ((Unit) data).id) {
                            // The icon comes from this fragment's own unit, which is matched to
                            // the event's unit by id.
                            marker.setIcon(new BitmapDrawable(getResources(), unit.image));
                        }
                    }
                }
                break;
            case EventMachine.TRACK_CREATED:
                showNewTrack = true;
                // Open info windows are closed when a new track is created; the reload itself
                // waits for updateState.
                InfoWindow.closeAllInfoWindowsOn(mMapView);
                break;
            case EventMachine.REPORT_EXECUTED:
                shouldUpdateLayerVisibility = true;
                break;
        }
    }

    void updateUnitLocation(SparseArray<Unit> units) {
        if (unit != null) {
            Unit currentUnit = units.get(unit.id);
            if (currentUnit != null) {
                GeoPoint center = new GeoPoint(currentUnit.position.getLat(), currentUnit.position.getLon());
                marker.setPosition(center);
                mMapView.invalidate();
            }
        }
    }

    @Override
    public void onDestroyView() {
        EventMachine.getInstance().removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateState();
    }

    void zoomToLayer(Layer layer) {
        BoundingBox boundingBox = new BoundingBox(
                layer.bounds.maxLat,
                layer.bounds.maxLon,
                layer.bounds.minLat,
                layer.bounds.minLon
        );
        // BoundingBox takes north, east, south and west in that order; false zooms without
        // animation.
        mMapView.zoomToBoundingBox(boundingBox, false);
        mMapView.invalidate();
    }

    void updateState() {
        if (showNewTrack) {
            // Cleared first, so repeated resume or unhide calls reload only once per TRACK_CREATED.
            showNewTrack = false;
            // Cached tiles of the previous track are dropped so that the overlay fetches the new
            // track.
            tileProvider.clearTileCache();
            mMapView.invalidate();
            getLayerInfo();
            updateMarker();
            if (layer != null)
                zoomToLayer(layer);
        }
        // The render manager decides whether the track layer's visibility needs setting; the local
        // flag is only cleared here.
        if (Session.getCurrentSession().getRenderManager().shouldUpdateLayerVisibility(RenderManager.LAYER_TRACK)) {
            shouldUpdateLayerVisibility = false;
            Session.getCurrentSession().getRenderManager().enableOnlyTrackLayer();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            updateState();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.zoom_in_btn:
                mMapView.getController().zoomIn();
                break;
            case R.id.zoom_out_btn:
                mMapView.getController().zoomOut();
                break;
        }
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint geoPoint) {
        // A tap on the map closes any open info windows; returning false leaves the tap
        // unconsumed.
        InfoWindow.closeAllInfoWindowsOn(mMapView);
        return false;
    }

    @Override
    public boolean longPressHelper(GeoPoint geoPoint) {
        return false;
    }

}
