/*
 * Shows the session's units as markers on an osmdroid map whose base tiles come from the session
 * server's maps URL. The map can also carry a geofence tile overlay and a device-location overlay.
 * onViewCreated builds the map, overlays and markers, then registers with EventMachine so onEvent
 * can move markers and swap icons as units change; onDestroyView unregisters. The selected unit id
 * is shared by marker clicks, map taps and position updates, and decides which marker keeps its
 * info window open and the map centered on it. A unit id passed to setUnitId is used once, by
 * setupUnits or onHiddenChanged, and then reset to NO_UNIT.
 */
package com.syvozo.gmobile.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.tileprovider.CacheTileProvider;
import com.syvozo.gmobile.util.DataManager;
import com.syvozo.gmobile.util.JsonCallback;
import com.syvozo.gmobile.util.WialonTileSourceTrack;
import com.syvozo.gmobile.util.WialonTilesSource;
import com.syvozo.gmobile.wialon.EventMachine;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.User;
import com.syvozo.gmobile.wialon.Util;
import com.syvozo.gmobile.wialon.pro.Renderer;
import com.syvozo.gmobile.wialon.pro.WialonApiClientPro;
import com.syvozo.gmobile.wialon.render.RenderManager;
import com.syvozo.gmobile.wialon.resources.Resources;
import com.syvozo.gmobile.wialon.unit.Position;
import com.syvozo.gmobile.wialon.unit.Unit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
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
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MapFragment extends Fragment implements EventMachine.EventListener, View.OnClickListener, MapEventsReceiver {

	/**
	 * Zoom level applied when the map centers on a single unit with zooming requested.
	 */
	private static final int ZOOM = 15;
	/**
	 * Marker for "no unit", used by both unitId and selectedUnitId.
	 */
	private static final int NO_UNIT = -1;

	private MyLocationNewOverlay myLocationOverlay;
	private MapView mMapView;
	private boolean showDirections;
	/**
	 * Unit to focus on, requested from outside; setupUnits or onHiddenChanged centers on it, opens
	 * its window and resets this to NO_UNIT.
	 */
	private int unitId = NO_UNIT;
	/**
	 * Unit whose info window the user opened; updateUnitsLocation recenters the map on it when it
	 * moves, and a tap on empty map clears it.
	 */
	private int selectedUnitId = NO_UNIT;

	/**
	 * One info window object shared by every marker that createMarkerForUnit builds.
	 */
	private MarkerInfoWindow markerInfoWindow;
	/**
	 * Markers keyed by unit id; only units with a full position get one, so every lookup here
	 * checks for null.
	 */
	private SparseArray<UnitMarker> markers;

	/**
	 * Tile provider of the geofence overlay; it stays null until setupZoneOverlay runs, and its
	 * cache is cleared after each successful zone layer request so the new zone tiles are fetched.
	 */
	CacheTileProvider geoZoneTileProvider;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.map_fragment, container, false);

		mMapView = view.findViewById(R.id.map_view);

		// Raising the flag makes the next updateZones call request a zone layer, even if one was
		// created for an earlier view.
		Session.getCurrentSession().getRenderManager().setShouldUpdate(true);
		setupMap();
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setupMap();
		// For local, or pro with a zone renderer kept from an earlier view, the zone overlay is
		// built now. Otherwise for pro it is built once the zone renderer arrives, in
		// updateZones.
		if (Session.getCurrentSession().wialonType == Session.WIALON_TYPE_LOCAL
				|| Session.getCurrentSession().getRenderManager().getZoneRenderer() != null) {
			setupZoneOverlay();
		}
		// Markers are added after the zone overlay, so they draw above the zone tiles.
		setupUnits();
		updateZones();
		updateMyLocationOverlay();
		view.findViewById(R.id.zoom_in_btn).setOnClickListener(this);
		view.findViewById(R.id.zoom_out_btn).setOnClickListener(this);
		// Registering last means update events arrive only once the markers map exists.
		EventMachine.getInstance().addListener(this);
	}

	@Override
	public void onDestroyView() {
		// Stops events from reaching this fragment once its map view is gone.
		EventMachine.getInstance().removeListener(this);
		super.onDestroyView();
	}

	/**
	 * Requests a server-rendered zone layer for the current resource, limited to the user's active
	 * geofences for it, then clears the cached zone tiles so the overlay loads the new ones.
	 * Nothing is requested while the render manager's update flag is down or the session has no
	 * resource.
	 */
	public void updateZones() {
		final RenderManager renderManager = Session.getCurrentSession().getRenderManager();
		// When the render manager reports that layer visibility needs updating, only the geozone
		// layer is enabled.
		if (renderManager.shouldUpdateLayerVisibility(RenderManager.LAYER_ZONE)) {
			renderManager.enableOnlyGeozoneLayer();
		}
		Resources resources = Session.getCurrentSession().resources;
		if (renderManager.isShouldUpdate() && resources != null) {
			final int resourceId = resources.getId();
			User user = Session.getCurrentSession().getUser();
			switch (Session.getCurrentSession().wialonType) {
				case Session.WIALON_TYPE_PRO:
					// Pro needs a zone renderer first. On success it is stored, the overlay is
					// added, and updateZones runs again; that second run takes the else branch and
					// creates the layer.
					if (renderManager.getZoneRenderer() == null) {
						((WialonApiClientPro) Session.getCurrentSession().wialonApiClient)
								.createImageRenderer(0, "ru", new JsonCallback() {
									@Override
									public void onSuccess(JSONObject data) {
										super.onSuccess(data);
										Renderer zoneRenderer = new Renderer(data);
										renderManager.setZoneRenderer(zoneRenderer);
										setupZoneOverlay();
										updateZones();
									}
								});
					} else {
						// The show-geofence-names preference is sent as the layer's label flag, 1
						// for on and 0 for off.
						boolean isGeozonesVisible = DataManager.getShowGeoNames(getContext());
						HashSet<Integer> geofences = user.getActiveGeofences().get(resourceId);
						// A resource with no entry of active geofences is sent an empty set
						// instead of null.
						if (geofences == null) {
							geofences = new HashSet<>();
						}
						renderManager
								.createZoneLayer(resourceId, RenderManager.LAYER_ZONE, isGeozonesVisible ? 1 : 0, geofences, new JsonCallback() {
									@Override
									public boolean onError(int errorCode) {
										return super.onError(errorCode);
									}

									@Override
									public void onSuccess(JSONObject data) {
										super.onSuccess(data);
										// Lowering the flag stops later calls, such as from
										// onHiddenChanged, from creating the same layer again
										// until something raises it.
										Session.getCurrentSession().getRenderManager().setShouldUpdate(false);
										// The provider exists by this point, because
										// setupZoneOverlay runs before this request in both
										// onViewCreated and the renderer callback.
										geoZoneTileProvider.clearTileCache();
										mMapView.invalidate();
									}
								});
					}
					break;
				// Local sessions need no renderer and create the layer directly, with the same
				// label flag and geofence set as pro.
				case Session.WIALON_TYPE_LOCAL:
					boolean isGeozonesVisible = DataManager.getShowGeoNames(getContext());
					HashSet<Integer> geofences = user.getActiveGeofences().get(resourceId);
					if (geofences == null) {
						geofences = new HashSet<>();
					}
					renderManager
							.createZoneLayer(resourceId, RenderManager.LAYER_ZONE, isGeozonesVisible ? 1 : 0, geofences, new JsonCallback() {
								@Override
								public boolean onError(int errorCode) {
									return super.onError(errorCode);
								}

								@Override
								public void onSuccess(JSONObject data) {
									super.onSuccess(data);
									Session.getCurrentSession().getRenderManager().setShouldUpdate(false);
									geoZoneTileProvider.clearTileCache();
									mMapView.invalidate();
								}
							});
					break;
			}

		}
	}

	/**
	 * Adds a tile overlay built from the render manager's zone URL template, using zoom 2 to 18
	 * and 256-pixel PNG tiles, like the base map. Each call adds one more overlay and replaces
	 * geoZoneTileProvider.
	 */
	public void setupZoneOverlay() {
		WialonTileSourceTrack mapTileSource = new WialonTileSourceTrack("zone", 2, 18, 256, ".png",
						new String[]{Session.getCurrentSession().getRenderManager().getGraphicLayersTemplateZone()});

		geoZoneTileProvider = new CacheTileProvider(getActivity().getApplicationContext(), mapTileSource);
		// Each finished tile request invalidates the map, so a downloaded tile shows without
		// waiting for the next user action.
		geoZoneTileProvider.setTileRequestCompleteHandler(new SimpleInvalidationHandler(mMapView));
		mMapView.getOverlays().add(new TilesOverlay(geoZoneTileProvider, getActivity().getBaseContext()));
	}

	private void setupUnits() {
		markers = new SparseArray<>();
		markerInfoWindow = new MarkerInfoWindow(R.layout.popup_marker, mMapView);
		// The directions preference is read before any marker is built, because setMarkerBitmap
		// uses it to pick the icon.
		getDataFromPreferences();

		SparseArray<Unit> units = Session.getCurrentSession().units;
		for (int index = 0; index < units.size(); index++) {

			Unit unit = units.valueAt(index);

			// Units lacking latitude or longitude get no marker, so later updates for them are
			// skipped.
			if (unit.position == null || unit.position.getLat() == null || unit.position.getLon() == null) {
				continue;
			}
			UnitMarker marker = createMarkerForUnit(unit);
			markers.append(unit.id, marker);
			mMapView.getOverlays().add(marker);
			marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker, MapView mapView) {
					// Returning true marks the click as handled, so osmdroid runs no marker click
					// behaviour of its own.
					if (!marker.isInfoWindowShown()) {
						marker.showInfoWindow();
						selectedUnitId = ((UnitMarker) marker).unitId;
					}
					return true;
				}
			});

		}
		// A requested unit is centered at ZOOM with its window open; without one the view is
		// fitted to all units.
		if (unitId != NO_UNIT) {
			centerOnUnit(unitId, true);
			selectedUnitId = unitId;
			Marker marker = markers.get(selectedUnitId);
			if (marker != null) {
				marker.showInfoWindow();
			}
			this.unitId = NO_UNIT;
		} else {
			zoomToUnits();
		}
	}

	/**
	 * Centers the map on the unit's position and, when setZoom is true, zooms to ZOOM first. A
	 * unit without a position makes the map fit all units instead. The id must be present in the
	 * session's units.
	 */
	public void centerOnUnit(int unitId, boolean setZoom) {
		Position position = Session.getCurrentSession().units.get(unitId).position;
		if (position != null) {
			if (setZoom) {
				mMapView.getController().setZoom(ZOOM);

			}
			mMapView.getController().setCenter(new GeoPoint(
					position.getLat(),
					position.getLon()));
		} else {
			zoomToUnits();

		}
	}

	/**
	 * With no units the map is centered on a fixed point. Otherwise the box fit waits for the
	 * first layout, because zoomToBoundingBox needs the view's size.
	 */
	private void zoomToUnits() {
		final BoundingBox boundingBox = getBoundingBox();
		if (boundingBox == null) {
			GeoPoint startPoint = new GeoPoint(48.0, 68.0);
			mMapView.getController().setCenter(startPoint);
		} else {
			mMapView.addOnFirstLayoutListener(new MapView.OnFirstLayoutListener() {
				@Override
				public void onFirstLayout(View v, int left, int top, int right, int bottom) {
					mMapView.zoomToBoundingBox(boundingBox, false);
					mMapView.invalidate();
				}
			});
		}
	}

	/**
	 * Collects the position of every unit that has one, in the SparseArray's key order.
	 */
	List<GeoPoint> getPartialPolyLine() {
		List<GeoPoint> list = new ArrayList<>();
		SparseArray<Unit> units = Session.getCurrentSession().units;
		for (int index = 0; index < units.size(); index++) {
			Unit unit = units.valueAt(index);
			Position position = unit.position;
			if (position != null) {
				list.add(new GeoPoint(position.getLat(), position.getLon()));
			}
		}
		return list;
	}

	/**
	 * Null when the session has no units. Example: units at (50, 30) and (52, 34) give a box from
	 * latitude 50 to 52 and longitude 30 to 34.
	 */
	public BoundingBox getBoundingBox() {
		return Session.getCurrentSession().units.size() != 0
				? BoundingBox.fromGeoPoints(getPartialPolyLine()) : null;
	}

	/**
	 * Builds a marker at the unit's position, titled with its name and carrying its speed as the
	 * snippet; the caller must have skipped units without a position.
	 */
	UnitMarker createMarkerForUnit(Unit unit) {
		UnitMarker marker = new UnitMarker(mMapView, unit.id);
		marker.setInfoWindow(markerInfoWindow);
		marker.setTitle(unit.getName());
		marker.setSnippet(getContext().getString(R.string.unit_speed, unit.position.getSpeed()));
		marker.setPosition(new GeoPoint(unit.position.getLat(), unit.position.getLon()));

		Bitmap bitmap;
		// Shows the default icon until the download finishes. UNITS_IMAGE_UPDATED then delivers the unit with
		// its image to updateUnitImage.
		if (unit.image == null) {
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_car_icon);
			unit.downloadImage(getContext());
		} else {
			bitmap = unit.image;
		}

		setMarkerBitmap(unit.position, marker, bitmap);

		return marker;
	}

	/**
	 * A moving unit (speed not 0) with directions on gets an arrow rotated by its course, joined
	 * with its image; any other case gets the plain image anchored at its center. Example: a
	 * 20-pixel arrow and a 40-pixel image give an anchor y of (20 + 40/2) / (20 + 40) = 40/60,
	 * about 0.67, which is the image's center if the arrow fills the top rows.
	 */
	public void setMarkerBitmap(Position position, Marker marker, Bitmap unitImage) {
		if (position.getSpeed() != 0 && showDirections) {
			Bitmap arrowImage = BitmapFactory.decodeResource(getResources(), R.drawable.unit_arrow);
			Bitmap rotatedImage = Util.getRotatedBitmap(arrowImage, position.getCourse());
			marker.setIcon(new BitmapDrawable(getResources(), Util.getCombinedBitmap(rotatedImage, unitImage)));
			marker.setAnchor(0.5f, (float) (rotatedImage.getHeight() + unitImage.getHeight() / 2) /(rotatedImage.getHeight() + unitImage.getHeight()));

		} else {
			marker.setIcon(new BitmapDrawable(getResources(), unitImage));
			marker.setAnchor(0.5f, 0.5f);
		}
	}

	/**
	 * Sets the base tile source from the server's maps URL, with the same zoom range and tile size
	 * as the zone overlay. The events overlay is inserted at index 0, so it is drawn first and
	 * gets taps only after the overlays above it, such as markers, have passed on them.
	 */
	void setupMap() {
		mMapView.setTilesScaledToDpi(true);

		final String[] urls = new String[]{Session.getCurrentSession().getServer().getMapsUrl()};

		mMapView.getOverlays().add(0, new MapEventsOverlay(this));

		WialonTilesSource source = new WialonTilesSource("GarageMap", 2, 18, 256, ".png", urls);

		mMapView.setTileSource(source);
		mMapView.setMultiTouchControls(true);
	}

	@Override
	public void onEvent(int eventCode, Object data) {
		switch (eventCode) {
			// UNITS_UPDATED carries the changed units and UNITS_IMAGE_UPDATED a unit whose image has loaded. Any
			// other code is ignored.
			case EventMachine.UNITS_UPDATED:
				if (data instanceof SparseArray) {
					updateUnitsLocation((SparseArray<Unit>) data);
				}
				break;
			case EventMachine.UNITS_IMAGE_UPDATED:
				if (data instanceof Unit) {
					updateUnitImage((Unit) data);
				}
				break;
		}
	}

	/**
	 * Redraws the unit's marker icon with the current position and directions setting; a unit
	 * without a marker is ignored.
	 */
	void updateUnitImage(Unit unit) {
		Marker marker = markers.get(unit.id);
		if (marker != null) {
			// Until the unit's image has downloaded, the default icon stays.
			setMarkerBitmap(unit.position, marker, unit.image != null ? unit.image
					: BitmapFactory.decodeResource(getResources(), R.drawable.default_car_icon));
			mMapView.invalidate();
		}
	}

	/**
	 * Moves each updated unit's marker, refreshes its speed snippet and redraws its icon, since
	 * speed and course may have changed. The map is redrawn once after the loop, not once per
	 * unit.
	 */
	void updateUnitsLocation(SparseArray<Unit> updatedUnits) {
		for (int i = 0; i < updatedUnits.size(); i++) {
			Unit unit = updatedUnits.valueAt(i);
			Marker marker = markers.get(unit.id);
			if (marker != null) {
				GeoPoint previousPos = marker.getPosition();
				marker.setPosition(new GeoPoint(unit.position.getLat(), unit.position.getLon()));
				marker.setSnippet(getContext().getString(R.string.unit_speed, unit.position.getSpeed()));
				updateUnitImage(unit);
				// Only the selected unit is followed, and only when its position really changed,
				// so an update with the same position leaves the map still.
				if (unit.id == selectedUnitId
						&& (previousPos.getLatitude() != unit.position.getLat()
						|| previousPos.getLongitude() != unit.position.getLon())) {
					centerOnUnit(unit.id, false);
					// Closing and reopening the window moves it to the marker's new position.
					marker.closeInfoWindow();
					marker.showInfoWindow();
				}
			}
		}
		mMapView.invalidate();
	}


	/**
	 * Reads the directions preference, which is false when it has never been set.
	 */
	void getDataFromPreferences() {
		showDirections = getContext().getSharedPreferences("shared_preferences", Activity.MODE_PRIVATE)
				.getBoolean(getContext().getString(R.string.preference_directions_key), false);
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

	/**
	 * A tap on empty map closes every info window and clears the selection; returning false leaves
	 * the tap open to other handlers.
	 */
	@Override
	public boolean singleTapConfirmedHelper(GeoPoint p) {
		InfoWindow.closeAllInfoWindowsOn(mMapView);
		selectedUnitId = NO_UNIT;
		return false;
	}

	@Override
	public boolean longPressHelper(GeoPoint p) {
		return false;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The preference is read again because it may have changed while the fragment was hidden.
		getDataFromPreferences();

		// A requested unit is handled on both hide and show, before the show-only refresh below.
		if (unitId != NO_UNIT) {
			selectedUnitId = unitId;
			centerOnUnit(unitId, true);
			Marker marker = markers.get(selectedUnitId);
			if (marker != null) {
				marker.showInfoWindow();
			}
			this.unitId = NO_UNIT;
		}

		SparseArray<Unit> units = Session.getCurrentSession().units;

		if (!hidden) {
			updateZones();
			for (int index = 0; index < units.size(); index++) {
				// Redrawing every icon lets a changed directions preference take effect on all
				// markers.
				updateUnitImage(units.valueAt(index));
			}
			updateMyLocationOverlay();
			mMapView.invalidate();
		}
	}

	/**
	 * Shows the device location only when fine location permission is granted and the my-location
	 * preference is on. The overlay is created once and kept; it is removed once either condition
	 * fails.
	 */
	private void updateMyLocationOverlay() {
		boolean shouldShow = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& getContext()
				.getSharedPreferences("shared_preferences", Activity.MODE_PRIVATE)
				.getBoolean(getContext().getString(R.string.preference_my_location_key), false);
		if (shouldShow && myLocationOverlay == null) {

			GpsMyLocationProvider locationProvider = new GpsMyLocationProvider(getActivity());
			// The network provider is added as a source beside GPS.
			locationProvider.addLocationSource("network");
			myLocationOverlay = new MyLocationNewOverlay(locationProvider, mMapView);
			myLocationOverlay.enableMyLocation();

			Drawable drawable = getResources().getDrawable(R.drawable.ic_my_location);

			// The drawable is drawn into a bitmap at its own size, because setPersonIcon takes a
			// bitmap.
			Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			myLocationOverlay.setPersonIcon(bitmap);

			// Inserted at index 0, so the location icon draws beneath the zones and markers.
			mMapView.getOverlayManager().add(0, myLocationOverlay);


		} else if (!shouldShow && myLocationOverlay != null) {
			// Removing the overlay alone would leave the location provider running.
			myLocationOverlay.disableMyLocation();
			mMapView.getOverlayManager().remove(myLocationOverlay);
			myLocationOverlay = null;
		}
	}

	/**
	 * Marker that keeps its unit's id, so the click listener can set selectedUnitId.
	 */
	static class UnitMarker extends Marker {

		public UnitMarker(MapView mapView, int unitId) {
			super(mapView);
			this.unitId = unitId;
		}

		public int unitId;

	}

	public int getUnitId() {
		return unitId;
	}

	/**
	 * The id takes effect only the next time setupUnits or onHiddenChanged runs.
	 */
	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}
}
