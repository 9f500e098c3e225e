/*
 * Creates track and zone layers, and applies enable, disable and remove changes, according to the
 * session's wialonType. It also builds the tile URL templates for the map. For WIALON_TYPE_PRO a
 * layer request needs a renderer name, so a missing renderer is created first and the same method
 * runs again. If the layer call then fails with error code 4, the cached renderer is cleared and
 * the whole sequence starts over. For WIALON_TYPE_LOCAL no renderer is involved, and each
 * successful creation stores a Layer under its LAYER_* key. The visibility methods work on that
 * map and send one batch request, changing the local enabled flags only when the batch succeeds.
 */
package com.syvozo.gmobile.wialon.render;

import com.syvozo.gmobile.util.JsonCallback;
import com.syvozo.gmobile.wialon.EventMachine;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.pro.Renderer;
import com.syvozo.gmobile.wialon.pro.WialonApiClientPro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the layers created for the current session, keyed by the LAYER_* constants, and for
 * WIALON_TYPE_PRO the renderers they draw on.
 */
public class RenderManager {

    /**
     * Keys of the layers map. LAYER_TRACK is also the layer name that the pro track request sends.
     */
    public static final String LAYER_ZONE = "zoneLayer";
    public static final String LAYER_TRACK = "track";
    public static final String LAYER_REPORT = "reportLayer";

    /**
     * Used for the API client and for the type check in manageLayers and the enableOnly methods.
     * The create methods and the templates read Session.getCurrentSession() instead.
     */
    private final Session session;

    /**
     * Null until the first pro create call succeeds, and reset to null after error code 4. While
     * null, the pro tile templates end without a renderer name.
     */
    private Renderer trackRenderer;
    private Renderer zoneRenderer;

    /**
     * Holds one layer per key; creating a layer again replaces the earlier entry. The pro zone
     * path never stores here.
     */
    private Map<String, Layer> layers;



    public RenderManager(Session session) {
        this.session = session;
        layers = new HashMap<>();
    }

    /**
     * For WIALON_TYPE_PRO this stays false, because only the local zone path puts LAYER_ZONE into
     * the map.
     */
    public boolean isZonesCreated() {
        return layers.get(LAYER_ZONE) != null;
    }

    /**
     * Only stored and returned here; nothing in this class reads it to decide anything.
     */
    private boolean shouldUpdate;

    public void setShouldUpdate(boolean shouldUpdate) {
        this.shouldUpdate = shouldUpdate;
    }

    /**
     * Returns true if the named layer exists and is disabled, or if any other layer is enabled.
     * Take track enabled and zoneLayer disabled: asking for "track" checks the others, finds none
     * enabled, and returns false. Asking for "zoneLayer" returns true at once. An empty map gives
     * false.
     */
    public boolean shouldUpdateLayerVisibility(String layerName) {

        boolean result = false;

        final Layer l = layers.get(layerName);

        if(l != null && !l.isEnabled()) {

            result = true;

        } else {

            // Reached when the named layer is missing or already enabled; the named layer itself
            // is skipped by its key.
            for (Map.Entry<String, Layer> entry : layers.entrySet()) {

                final String lName = entry.getKey();
                final Layer layer = entry.getValue();

                if (!lName.equals(layerName) && layer.isEnabled()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public boolean isShouldUpdate() {
        return shouldUpdate;
    }

    /**
     * For WIALON_TYPE_PRO a renderer is needed first. The method calls itself once the renderer
     * exists, so the second pass takes the else branch.
     */
    public void createZoneLayer(final int resId, final String name, final int flags, final HashSet<Integer> ids, final JsonCallback h) {

        // For any type other than pro or local nothing is sent and h is never called.
        switch (Session.getCurrentSession().wialonType) {
            case Session.WIALON_TYPE_PRO:

                 if (zoneRenderer == null) {

                     ((WialonApiClientPro) session.wialonApiClient).createImageRenderer(0, "ru", new JsonCallback() {

                         @Override
                         public void onSuccess(JSONObject data) {
                             super.onSuccess(data);

                             // Caching the renderer before the recursive call is what sends the
                             // second pass to the else branch instead of creating another
                             // renderer.
                             zoneRenderer = new Renderer(data);
                             createZoneLayer(resId, name, flags, ids, h);
                         }

                         @Override
                         public boolean onError(int err) {
                             return h.onError(err);
                         }
                     });


                 } else {

                     // The renderer's name, not the caller's name, is passed as the renderer
                     // argument. The resulting layer is not added to layers.
                     Session.getCurrentSession().createZoneLayer(resId, zoneRenderer.getName(), flags, ids, new JsonCallback() {

                                 @Override
                                 public void onSuccess(JSONObject data) {
                                     super.onSuccess(data);
                                     h.onSuccess(data);
                                 }

                                 @Override
                                 public boolean onError(int err) {

                                     // On error code 4 the renderer is dropped and creation
                                     // restarts from a new renderer, so h only hears the outcome
                                     // of that retry.
                                     if (err == 4) {
                                         zoneRenderer = null;
                                         createZoneLayer(resId, name, flags, ids, h);
                                     } else {
                                         return h.onError(err);
                                     }

                                     // Reached only after a retry was started, reporting the error
                                     // as handled without telling h.
                                     return true;
                                 }
                             }
                    );

                 }


                break;

            case Session.WIALON_TYPE_LOCAL:

                Session.getCurrentSession().createZoneLayer(resId, name, flags, ids, new JsonCallback() {

                    @Override
                    public void onSuccess(JSONObject data) {
                        // The layer is stored before h runs, so isZonesCreated is already true
                        // inside the caller's onSuccess.
                        final Layer layer = new Layer(data);
                        layers.put(LAYER_ZONE, layer);
                        h.onSuccess(data);
                    }

                    @Override
                    public boolean onError(int err) {
                        // h is told of the error, but its return value is ignored in favour of the
                        // default handling.
                        h.onError(err);
                        return super.onError(err);
                    }

                });

                break;

        }
    }

    public void createTrackLayer(final String layerName, final int itemId, final int timeFrom, final int timeTo, final boolean tripDetector,
                                 final String trackColor, final int trackWidth, final boolean arrows, final boolean points,
                                 final String pointColor, final boolean annotations, final int flags, final JsonCallback h) {

        switch (Session.getCurrentSession().wialonType) {
            case Session.WIALON_TYPE_PRO:

                if (trackRenderer == null) {

                    ((WialonApiClientPro) session.wialonApiClient).createImageRenderer(0, "ru", new JsonCallback() {

                        @Override
                        public void onSuccess(JSONObject data) {

                            // Same pattern as the zone path: caching the renderer makes the
                            // recursive call take the else branch.
                            trackRenderer = new Renderer(data);
                            createTrackLayer(layerName, itemId, timeFrom, timeTo, tripDetector, trackColor,
                                    trackWidth, arrows, points, pointColor, annotations, flags, h);
                        }

                        @Override
                        public boolean onError(int err) {
                            return h.onError(err);
                        }
                    });


                } else {

                    // The layer is always named LAYER_TRACK here; layerName is only sent for
                    // WIALON_TYPE_LOCAL.
                    session.wialonApiClient.createTrackLayer(LAYER_TRACK, trackRenderer.getName(), itemId, timeFrom, timeTo, tripDetector, trackColor,
                            trackWidth, arrows, points, pointColor, annotations, flags, new JsonCallback() {

                                @Override
                                public void onSuccess(JSONObject data) {

                                    // Recording the unit id lets callers tell which item the
                                    // current track belongs to.
                                    final Layer layer = new Layer(data);
                                    layer.setUnitId(itemId);
                                    layers.put(LAYER_TRACK, layer);
                                    // Fired after the layer is in the map and before h runs, so
                                    // listeners can already read LAYER_TRACK from getLayers.
                                    EventMachine.getInstance().fireEvent(EventMachine.TRACK_CREATED, null);
                                    h.onSuccess(data);
                                }

                                @Override
                                public boolean onError(int err) {

                                    // Error code 4 triggers the same drop-and-retry as the zone
                                    // path; other codes go straight to h.
                                    if (err == 4) {
                                        trackRenderer = null;
                                        createTrackLayer(layerName, itemId, timeFrom, timeTo, tripDetector, trackColor,
                                                trackWidth, arrows, points, pointColor, annotations, flags, h);
                                    } else {
                                        return h.onError(err);
                                    }

                                    return true;
                                }
                            }
                    );

                }

                break;

            case Session.WIALON_TYPE_LOCAL:

                // The caller's layerName is sent unchanged, and no renderer is created for this
                // type.
                session.wialonApiClient.createTrackLayer(layerName, null, itemId, timeFrom, timeTo, tripDetector, trackColor,
                        trackWidth, arrows, points, pointColor, annotations, flags, new JsonCallback() {
                            @Override
                            public boolean onError(int err) {
                                return h.onError(err);
                            }

                            @Override
                            public void onSuccess(JSONObject data) {

                                final Layer layer = new Layer(data);

                                // Put before setUnitId, which is harmless because the map holds
                                // the same object that is then updated.
                                layers.put(LAYER_TRACK, layer);
                                layer.setUnitId(itemId);
                                EventMachine.getInstance().fireEvent(EventMachine.TRACK_CREATED, null);


                                h.onSuccess(data);
                            }
                        }
                );

                break;
        }

    }



    /**
     * Any of the three lists may be null and is then skipped. Layers in the lists are changed
     * locally only when the whole batch succeeds.
     */
    public void manageLayers(final List<Layer> layersToEnable, final List<Layer> layersToDisable, final List<Layer> layersToDelete) {

        // Only WIALON_TYPE_LOCAL is handled; for other types nothing is sent and nothing changes.
        switch (session.wialonType) {


            case Session.WIALON_TYPE_LOCAL:

                // Commands go in a fixed order: all enables, then all disables, then all removals.
                final JSONArray args = new JSONArray();

                if (layersToEnable != null) {

                    for (Layer layer : layersToEnable) {

                        JSONObject obj = new JSONObject();

                        try {
                            JSONObject params = new JSONObject();
                            params.put("layerName", layer.getName()).put("enable", true);

                            obj.put("svc", "render/enable_layer").put("params", params);
                            args.put(obj);

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }


                if (layersToDisable != null) {

                    for (Layer layer : layersToDisable) {

                        JSONObject obj = new JSONObject();

                        try {

                            JSONObject params = new JSONObject();
                            params.put("layerName", layer.getName()).put("enable", false);

                            obj.put("svc", "render/enable_layer").put("params", params);
                            args.put(obj);

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                    }
                }

                if (layersToDelete != null) {

                    for (Layer layer : layersToDelete) {

                        JSONObject obj = new JSONObject();

                        try {

                            JSONObject params = new JSONObject();
                            params.put("layerName", layer.getName());

                            obj.put("svc", "render/remove_layer").put("params", params);
                            args.put(obj);

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                    }
                }

                // The batch is sent even when every list is null or empty, in which case args is
                // an empty array. No onError override is given, so on failure no layer flag or map
                // entry changes.
                session.wialonApiClient.batch(args, new JsonCallback() {
                    @Override
                    public void onSuccess(JSONArray data) {

                        if (layersToEnable != null) {

                            for (Layer layer : layersToEnable) {

                                layer.setEnabled(true);
                            }
                        }

                        if (layersToDisable != null) {

                            for (Layer layer : layersToDisable) {

                                layer.setEnabled(false);
                            }
                        }


                        if (layersToDelete != null) {
                            for (Layer layer : layersToDelete) {

                                // The map is keyed by layer kind, so the entry holding this
                                // layer is removed.
                                layers.values().remove(layer);
                            }
                        }

                    }
                });



                break;
        }

    }

    /**
     * Returns a tile URL with three %d slots for the caller to fill with String.format. It returns
     * null for types other than pro and local.
     */
    public String getGraphicLayersTemplateZone() {
        String template = null;

        switch (Session.getCurrentSession().wialonType) {

            case Session.WIALON_TYPE_PRO:
                // Pro tiles are addressed through the zone renderer's name; while it is null
                // the template ends right after "/2/".
                template = Session.getCurrentSession().wialonApiClient.host + "/avl_render/%d_%d_%d/2/" + (zoneRenderer == null ? "" : zoneRenderer.getName());
                break;

            case Session.WIALON_TYPE_LOCAL:
                // Local tiles are addressed through the session id instead of a renderer.
                template = Session.getCurrentSession().wialonApiClient.host + "/avl_render/%d_%d_%d/" + Session.getCurrentSession().wialonApiClient.sid;
                break;

        }

        return template;
    }

    /**
     * Same as the zone template but for track tiles: pro uses trackRenderer's name and local uses
     * the sid.
     */
    public String getGraphicLayersTemplate() {
        String template = null;

        switch (Session.getCurrentSession().wialonType) {

            case Session.WIALON_TYPE_PRO:
                template = Session.getCurrentSession().wialonApiClient.host + "/avl_render/%d_%d_%d/2/" + (trackRenderer == null ? "" : trackRenderer.getName());
                break;

            case Session.WIALON_TYPE_LOCAL:
                template = Session.getCurrentSession().wialonApiClient.host + "/avl_render/%d_%d_%d/" + Session.getCurrentSession().wialonApiClient.sid;
                break;

        }

        return template;
    }

    /**
     * Puts the LAYER_TRACK entry in the enable list and every other entry in the disable list.
     * With track and zoneLayer stored, track is enabled and zoneLayer disabled. With no track
     * stored, the enable list is empty and everything is disabled.
     */
    public void enableOnlyTrackLayer() {

        switch (session.wialonType) {

            case Session.WIALON_TYPE_LOCAL:

                List<Layer> enableLayers = new ArrayList<>();
                List<Layer> disableLayers = null;

                for (Map.Entry<String, Layer> entry : layers.entrySet()) {

                    final String layerName = entry.getKey();
                    final Layer layer = entry.getValue();


                    if (layerName.equals(RenderManager.LAYER_TRACK)) {
                        enableLayers.add(layer);
                    } else {

                        // Created only when there is something to disable; otherwise it stays
                        // null, which manageLayers skips.
                        if (disableLayers == null) {
                            disableLayers = new ArrayList<>();
                        }

                        disableLayers.add(layer);
                    }
                }

                manageLayers(enableLayers, disableLayers, null);

                break;
        }
    }

    /**
     * Same selection as enableOnlyTrackLayer, keeping only LAYER_ZONE enabled.
     */
    public void enableOnlyGeozoneLayer() {

        switch (session.wialonType) {

            case Session.WIALON_TYPE_LOCAL:

                List<Layer> enableLayers = new ArrayList<>();
                List<Layer> disableLayers = null;

                for (Map.Entry<String, Layer> entry : layers.entrySet()) {

                    final String layerName = entry.getKey();
                    final Layer layer = entry.getValue();


                    if (layerName.equals(RenderManager.LAYER_ZONE)) {
                        enableLayers.add(layer);
                    } else {

                        if (disableLayers == null) {
                            disableLayers = new ArrayList<>();
                        }

                        disableLayers.add(layer);
                    }
                }

                manageLayers(enableLayers, disableLayers, null);

                break;
        }
    }

    /**
     * Same selection for LAYER_REPORT. It is also run for pro, but manageLayers acts only on
     * local.
     */
    public void enableOnlyReportLayer() {

        switch (session.wialonType) {

            case Session.WIALON_TYPE_PRO:
            case Session.WIALON_TYPE_LOCAL:

                List<Layer> enableLayers = new ArrayList<>();
                List<Layer> disableLayers = null;

                for (Map.Entry<String, Layer> entry : layers.entrySet()) {

                    final String layerName = entry.getKey();
                    final Layer layer = entry.getValue();


                    // The one layer stored under LAYER_REPORT goes into the enable list; the class
                    // itself never stores under that key.
                    if (layerName.equals(RenderManager.LAYER_REPORT)) {
                        enableLayers.add(layer);
                    } else {

                        if (disableLayers == null) {
                            disableLayers = new ArrayList<>();
                        }

                        disableLayers.add(layer);
                    }
                }

                manageLayers(enableLayers, disableLayers, null);

                break;
        }
    }

    public String getGraphicLayersTemplate(String uniqueName) {
        // Uses the pro path form with a caller-supplied renderer name, whatever the session
        // type.
        return Session.getCurrentSession().wialonApiClient.host + "/avl_render/%d_%d_%d/2/" + uniqueName;

    }

    /**
     * Returns the live map, so changes made by callers change this manager's state.
     */
    public Map<String,Layer> getLayers(){
        return layers;
    }

    public Renderer getZoneRenderer() {
        return zoneRenderer;
    }

    /**
     * Setting null makes the next pro createZoneLayer create a new renderer first; it also changes
     * what getGraphicLayersTemplateZone returns.
     */
    public void setZoneRenderer(Renderer zoneRenderer) {
        this.zoneRenderer = zoneRenderer;
    }
}
