/*
 * Shows an item of the active report on a map: background tiles come from the current server's
 * maps URL, report tiles are laid over them, and markers show either a trip's start and end or a
 * single stay point taken from the intent. onCreate reads the current Session and its active
 * report, builds the map and overlays, and after the first layout the map zooms to the report
 * layer's bounds. The session's render manager is switched to the report layer only, and session
 * events are registered only while the screen is resumed.
 */
package com.syvozo.gmobile.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.tileprovider.CacheTileProvider;
import com.syvozo.gmobile.ui.adapters.TripReportAdapter;
import com.syvozo.gmobile.util.WialonTileSourceTrack;
import com.syvozo.gmobile.util.WialonTilesSource;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.render.Layer;
import com.syvozo.gmobile.wialon.resources.Report;
import com.syvozo.gmobile.wialon.resources.Resources;

import org.json.JSONObject;
import org.osmdroid.tileprovider.util.SimpleInvalidationHandler;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.TilesOverlay;

public class ReportTrackActivity extends BaseActivity implements View.OnClickListener {

    private MapView mMapView;
    private Report report;
    /**
     * Decoded once and shared by every marker's drawable.
     */
    private Bitmap tripMarkerBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_fragment);

        // Resources can be null, leaving report null; the first-layout callback then skips
        // centering and no pro-server overlay is added.
        Resources resources = Session.getCurrentSession().resources;
        if (resources != null) {
            report = resources.getActiveReport();
        }

        mMapView = (MapView) findViewById(R.id.map_view);
        tripMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.trip_report_marker);

        findViewById(R.id.zoom_in_btn).setOnClickListener(this);
        findViewById(R.id.zoom_out_btn).setOnClickListener(this);

        // The map is set up before the markers, so the marker overlays come after the report tile
        // overlay in the overlay list.
        setupMap();

        setUpMarkers();

        Session.getCurrentSession().getRenderManager().enableOnlyReportLayer();
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(R.string.title_trip_report);
        }
    }

    public void setUpMarkers() {
        BitmapDrawable drawable = new BitmapDrawable(getResources(), tripMarkerBitmap);

        // A STAY extra of 0, or none at all, means a trip with start and end points; any other
        // value means a single stay point. Missing coordinate extras default to -1.
        if (getIntent().getIntExtra(TripReportAdapter.STAY, 0) == 0) {
            double start_x = getIntent().getDoubleExtra(TripReportAdapter.FROM_LON, -1);
            double start_y = getIntent().getDoubleExtra(TripReportAdapter.FROM_LAT, -1);
            // GeoPoint takes latitude first, so the latitude extra read into start_y comes first.
            GeoPoint from = new GeoPoint(start_y, start_x);
            double stop_x = getIntent().getDoubleExtra(TripReportAdapter.TO_LON, -1);
            double stop_y = getIntent().getDoubleExtra(TripReportAdapter.TO_LAT, -1);
            GeoPoint to = new GeoPoint(stop_y, stop_x);

            Marker from_marker = new Marker(mMapView);
            from_marker.setPosition(from);
            from_marker.setIcon(drawable);
            // A null info window means tapping the marker opens no popup.
            from_marker.setInfoWindow(null);

            Marker to_marker = new Marker(mMapView);
            to_marker.setPosition(to);
            to_marker.setIcon(drawable);
            to_marker.setInfoWindow(null);

            mMapView.getOverlays().add(from_marker);
            mMapView.getOverlays().add(to_marker);
        } else {
            double stay_x = getIntent().getDoubleExtra(TripReportAdapter.STAY_LAT, -1);
            double stay_y = getIntent().getDoubleExtra(TripReportAdapter.STAY_LON, -1);

            Marker stay_marker = new Marker(mMapView);
            GeoPoint stay = new GeoPoint(stay_x, stay_y);
            stay_marker.setPosition(stay);
            stay_marker.setIcon(drawable);
            stay_marker.setInfoWindow(null);

            mMapView.getOverlays().add(stay_marker);
        }
    }

    private void setupMap() {
        mMapView.setTilesScaledToDpi(true);
        String[] garageGPSCachedTileSource = {Session.getCurrentSession().getServer().getMapsUrl()};
        // Base tiles come from the server's maps URL, zoom levels 2 to 18, as 256-pixel PNG tiles.
        mMapView.setTileSource(new WialonTilesSource("GarageMap", 2, 18, 256, ".png", garageGPSCachedTileSource));
        mMapView.setMultiTouchControls(true);

        // Pro servers need the renderer name from the report JSON to build the layer URL, so
        // without a report or a reportRenderer object no overlay is added; local servers use a
        // template that takes no report data.
        switch (Session.getCurrentSession().wialonType) {
            case Session.WIALON_TYPE_PRO:
                if (report != null) {
                    JSONObject rendererObject = report.json.optJSONObject("reportRenderer");
                    if (rendererObject != null) {
                        String rendererName = rendererObject.optString("name", "");
                        String myreport_url = Session.getCurrentSession().getRenderManager().getGraphicLayersTemplate(rendererName);
                        WialonTileSourceTrack reportTileSource = new WialonTileSourceTrack("report_layer", 2, 18, 256, ".png",
                                new String[]
                                        {
                                                myreport_url
                                        });
                        CacheTileProvider reportTileProvider = new CacheTileProvider(this, reportTileSource);
                        // Redraws the map whenever a report tile finishes loading.
                        reportTileProvider.setTileRequestCompleteHandler(new SimpleInvalidationHandler(mMapView));
                        TilesOverlay newOverlay = new TilesOverlay(reportTileProvider, this);
                        mMapView.getOverlays().add(newOverlay);
                    }
                }
                break;
            case Session.WIALON_TYPE_LOCAL:
                String myreport_url = Session.getCurrentSession().getRenderManager().getGraphicLayersTemplate();
                WialonTileSourceTrack reportTileSource = new WialonTileSourceTrack("report_layer", 2, 18, 256, ".png",
                        new String[]
                                {
                                        myreport_url
                                });
                CacheTileProvider reportTileProvider = new CacheTileProvider(this, reportTileSource);
                reportTileProvider.setTileRequestCompleteHandler(new SimpleInvalidationHandler(mMapView));
                TilesOverlay newOverlay = new TilesOverlay(reportTileProvider, this);
                mMapView.getOverlays().add(newOverlay);
                break;
        }

        // Centering waits for the first layout because zoomToBoundingBox needs the view's size.
        mMapView.addOnFirstLayoutListener(new MapView.OnFirstLayoutListener() {
            @Override
            public void onFirstLayout(View v, int left, int top, int right, int bottom) {
                // Without an active report there is no layer to center on
                if (report == null) {
                    return;
                }
                // Pro reports carry their bounds in reportRenderer and local reports in
                // reportLayer; if that object is missing the map stays where it is.
                switch (Session.getCurrentSession().wialonType) {
                    case Session.WIALON_TYPE_PRO:
                        JSONObject rendererObject = report.json.optJSONObject("reportRenderer");
                        if (rendererObject != null) {
                            Layer reportLayer = new Layer(rendererObject);
                            centerOnLayer(reportLayer);
                        }
                        break;
                    case Session.WIALON_TYPE_LOCAL:
                        JSONObject reportLayer = report.json.optJSONObject("reportLayer");
                        if (reportLayer != null) {
                            Layer layer = new Layer(reportLayer);
                            centerOnLayer(layer);
                        }
                        break;
                }
            }
        });
    }

    /**
     * BoundingBox takes north, east, south, west, which here are max lat, max lon, min lat, min
     * lon; the zoom is not animated, and invalidate forces a redraw.
     */
    public void centerOnLayer(Layer reportLayer) {
        BoundingBox bb = new BoundingBox(reportLayer.bounds.maxLat,
                reportLayer.bounds.maxLon,
                reportLayer.bounds.minLat,
                reportLayer.bounds.minLon);
        mMapView.zoomToBoundingBox(bb, false);
        mMapView.invalidate();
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
    protected void onResume() {
        super.onResume();
        // Registering in onResume pairs with unregistering in onPause, so events are handled only
        // while this screen is in the foreground.
        registerForSessionEvents();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterForSessionEvents();
    }
}
