/*
 * Pro flavour of WialonApiClient that turns each API operation into a JSON params object and sends
 * it through sendRequest under a service path, with the current sid and the caller's callback.
 * Every method follows the same sequence: build params, print any JSONException, and then send
 * anyway with whatever keys were added before the failure. RenderManager drives the renderer calls
 * in order. createImageRenderer comes first, and the returned renderer name is then passed as
 * rname to the layer and update calls. The Flags constants give bit masks for the flags arguments
 * of the search calls.
 */
package com.syvozo.gmobile.wialon.pro;

import android.util.SparseArray;

import com.syvozo.gmobile.util.JsonCallback;
import com.syvozo.gmobile.wialon.WialonApiClient;
import com.syvozo.gmobile.wialon.resources.Geofence;
import com.syvozo.gmobile.wialon.resources.GeofencePro;
import com.syvozo.gmobile.wialon.unit.Unit;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WialonApiClientPro extends WialonApiClient {

    public WialonApiClientPro(String sdkUrl) {
        super(sdkUrl);
    }

    /**
     * Override read by WialonApiClient; for this client the session-id key is "ssid".
     */
    @Override
    protected String sidParamKey() {
        return "ssid";
    }

    @Override
    public void searchItemWithFlags(int itemId, int flags, final JsonCallback callback) {
        // Both values are boxed ints and never null, so putOpt always adds the two keys.
        final JSONObject params = new JSONObject();

        try {
            params.putOpt("itemId", itemId);
            params.putOpt("flags", flags);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest("core/search_item", params, sid, callback);
    }


    @Override
    public void searchAllItems(int flags, JsonCallback callback) {

        // Matches every avl_unit by a "*" pattern on sys_name from offset 0; only the data flags
        // come from the caller.
        searchItemsByProperty("avl_unit", "sys_name", "*", "sys_name", 1, flags,
                0, 0xFFFFFFF, callback);
    }


    @Override
    public void loadResources(JsonCallback callback) {

        // Same query as searchAllItems but over avl_resource items, with a fixed flag mask and an
        // empty sort key; the caller cannot choose the flags here.
        searchItemsByProperty("avl_resource", "sys_name", "*", "", 1, 0xE001, 0, 0xFFFFFFF, callback);
    }

    @Override
    public void sendCommandToUnit(int highlightedUnitID, String cmdName, String command, String linkType, final JsonCallback callback) {
        // The timeout is fixed at 60 here; executeCommand takes it from the caller instead.
        final JSONObject params = new JSONObject();

        try {
            params.put("itemId", highlightedUnitID);
            params.put("cmdName", cmdName);
            params.put("linkType", linkType);
            params.put("cmdParam", command);
            params.put("timeout", 60);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest("unit/exec_cmd", params, sid, callback);
    }

    @Override
    public void executeCommand(int highlightedUnitID, String cmdName, String linkType, String command,
                               int timeout, int flags, final JsonCallback callback) {

        final JSONObject params = new JSONObject();

        try {
            // putOpt skips null strings, so a null cmdName, linkType or command leaves its key out
            // instead of sending null.
            params.put("itemId", highlightedUnitID)
                    .putOpt("cmdName", cmdName)
                    .putOpt("linkType", linkType)
                    .putOpt("cmdParam", command)
                    .put("timeout", timeout);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest("unit/exec_cmd", params, sid, callback);
    }

    /**
     * RenderManager calls this with tzOffset 0 and language "ru" and builds a Renderer from the
     * reply; that name is what later layer requests and tile URL templates refer to.
     */
    public void createImageRenderer(int tzOffset, String lang, final JsonCallback callback) {

        final JSONObject params = new JSONObject();

        try {
            params.put("tzOffset", tzOffset)
                    .putOpt("lang", lang);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest("renderer/create_image_renderer", params, sid, callback);

    }

    @Override
    public void createTrackLayer(String lname, String rname, long itemId, int timeFrom, int timeTo,
                                 boolean tripDetector, String trackColor, int trackWidth, boolean arrows,
                                 boolean points, String pointColor, boolean annotations, int flags, final JsonCallback callback) {

        final JSONObject params = new JSONObject();

        try {
            // A null lname or rname removes the key rather than sending null; RenderManager passes
            // a null rname for WIALON_TYPE_LOCAL.
            params.put("lname", lname);
            params.put("rname", rname);
            // itemId is a long here, while RenderManager passes an int, which widens without loss.
            params.put("itemId", itemId);
            params.put("timeFrom", timeFrom);
            params.put("timeTo", timeTo);
            params.put("tripDetector", tripDetector);
            params.put("trackColor", trackColor);
            params.put("trackWidth", trackWidth);
            params.put("arrows", arrows);
            params.put("points", points);
            params.put("pointColor", pointColor);
            params.put("annotations", annotations);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest("renderer/create_messages_layer", params, sid, callback);
    }

    @Override
    public void createZoneLayer(int resourceId, String rname, int showCaptions, HashSet<Integer> zones, final JsonCallback callback) {

        // zones must not be null, because the loop dereferences it outside the JSONException
        // catch.
        final JSONObject params = new JSONObject();
        try {
            params.put("rname", rname);
            // Only the value 1 turns captions on; 0, 2 or any other value sends false.
            params.put("showCaptions", showCaptions == 1);
            JSONArray zonesArray = new JSONArray();
            // Each zone id becomes its own entry with a one-element zoneId array and the shared
            // resourceId. For example, resourceId 3 and zones {5, 9} give
            // [{"resourceId":3,"zoneId":[5]},{"resourceId":3,"zoneId":[9]}], in HashSet iteration
            // order. An empty set sends an empty array.
            for (Integer z : zones){
                JSONObject zone = new JSONObject();
                zone.put("resourceId", resourceId);
                JSONArray zoneArray = new JSONArray();
                zoneArray.put(z);
                zone.put("zoneId", zoneArray);
                zonesArray.put(zone);
            }
            params.put("zones", zonesArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest("renderer/create_zones_layer", params, sid, callback);
    }

    @Override
    public void gisGeocode(int uid, SparseArray<Unit> unitList, final JsonCallback callback) {

        final JSONArray pointsParam = new JSONArray();
        final JSONObject params = new JSONObject();
        try {
            // Walks the SparseArray by index rather than by key, so points follow the array's key
            // order. An empty list sends an empty points array.
            for (int i = 0; i < unitList.size(); i++){
                final JSONObject point = new JSONObject();
                Unit unit = unitList.valueAt(i);
                // x carries longitude and y latitude, the reverse of the usual lat/lon reading
                // order.
                point.put("x",unit.position.getLon())
                        .put("y",unit.position.getLat());

                pointsParam.put(point);
            }

            params.put("points", pointsParam);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest("gis/get_locations", params, sid, callback);
    }

    /**
     * A null collection yields an empty array, so updateLayers always sends all three layer lists
     * even when the caller passes null.
     */
    protected JSONArray toJSONArray(Collection<String> layersForDeletion) {

        JSONArray result = new JSONArray();

        if(layersForDeletion != null) {
            for (String layer : layersForDeletion) {
                result.put(layer);
            }
        }

        return result;
    }

    /**
     * name is sent as rname, so it must be the renderer name obtained from createImageRenderer. A
     * null lang is dropped from params by put.
     */
    public void updateLayers(String name, int tzOffset, String lang, final Collection<String> deleteLayersNames,
                             Collection<String> enableLayersNames, Collection<String> disableLayersNames, final JsonCallback callback) {

        final JSONObject params = new JSONObject();
        try {
            params.put("rname", name);
            params.put("tzOffset", tzOffset);
            params.put("lang", lang);

            params.put("deleteLayers", toJSONArray(deleteLayersNames));
            params.put("enableLayers", toJSONArray(enableLayersNames));
            params.put("disableLayers", toJSONArray(disableLayersNames));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest("renderer/update_image_layers", params, sid, callback);

    }

    @Override
    public void execReport(long reportResId, long reportTmplId, long objectId, long subObjectId,
                           long from, long to, int columnsMask, final JsonCallback callback) {

        // ZONE_OFFSET plus DST_OFFSET is the device's current UTC offset in milliseconds,
        // including daylight saving when it is in effect.
        final Calendar calendar = Calendar.getInstance();
        final int tzOffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);

        String lang = Locale.getDefault().getLanguage();

        // Locale.getLanguage can return an empty string, so "en" is used as a fallback.
        if(lang.isEmpty()){
            lang = "en";
        }

        final JSONObject params = new JSONObject();
        try {
            params.put("reportResourceId", reportResId);
            params.put("reportTemplateId", reportTmplId);
            params.put("reportObjectId", objectId);
            params.put("reportObjectSecId", subObjectId);
            // Converted to seconds; for example, UTC+3 without daylight saving gives 10800000 ms,
            // which is sent as 10800.
            params.put("tzOffset", tzOffset / 1000);
            params.put("lang", lang);

            final JSONObject intervalJSON = new JSONObject();
            // from and to arrive in milliseconds and are sent as whole seconds; long division
            // truncates, so 1500 ms becomes 1.
            intervalJSON.put("from", from / 1000l);
            intervalJSON.put("to", to / 1000l);
            intervalJSON.put("flags", columnsMask);

            params.put("interval", intervalJSON);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest("report/exec_report", params, sid, callback);
    }

    @Override
    public void updateZone(int itemId, int id, String callMode, final Geofence zone, final JsonCallback callback) {

        final JSONObject params = new JSONObject();
        // zone must actually be a GeofencePro. Any other Geofence throws ClassCastException here,
        // before params are built or a request is sent.
        GeofencePro geofencePro = (GeofencePro) zone;
        try {
            params.put("itemId", itemId);
            params.put("id", id);
            params.put("callMode", callMode);
            // The short wire keys n, t, w, p and d carry the name, type, width, points and
            // description getters respectively.
            params.put("n", geofencePro.getName());
            params.put("t", geofencePro.getType());
            params.put("w", geofencePro.getWidth());
            params.put("p", geofencePro.getPoints());
            params.put("d", geofencePro.getDescription());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest("resource/update_zone", params, sid, callback);
    }

    /**
     * Each constant is a distinct single bit, so they combine with | into one flags value; for
     * example, UNIT_INFO_BASE | UNIT_INFO_LAST_MESSAGE gives 0x401.
     */
    public class Flags {
        public static final int UNIT_INFO_BASE                  =               0x1;
        public static final int UNIT_INFO_CUSTOM_PROPERTIES     =               0x2;
        public static final int UNIT_INFO_BILLING_PROPERTIES    =               0x4;
        public static final int UNIT_INFO_GROUPS                =               0x8;
        public static final int UNIT_INFO_CUSTOM_FIELDS         =               0x10;
        public static final int UNIT_INFO_GUID                  =               0x20;
        public static final int UNIT_INFO_MESSAGES              =               0x40;
        public static final int UNIT_INFO_ADVANCED_PROPERTIES   =               0x100;
        public static final int UNIT_INFO_COMMANDS              =               0x200;
        public static final int UNIT_INFO_LAST_MESSAGE          =               0x400;
        public static final int UNIT_INFO_STATE                 =               0x800;
        public static final int UNIT_INFO_IMAGE                 =               0x1000;
        public static final int UNIT_INFO_ROUTES                =               0x10000;
    }
}
