/*
 * Holds the state of one connection to a tracking server: the API client, chosen by server type;
 * the logged-in user; the units map; resources; and a static current-session slot. A caller builds
 * it from a WialonServer and calls login, which stores the user and sid. Then it calls
 * loadResources and startUnitsUpdates, which polls loadUnits every 10 seconds on the main thread.
 * Each poll merges the reply into units, fires EventMachine events and asks for geocoded addresses
 * of changed units. setCurrentSession and clearSession stop polling and drop all EventMachine
 * listeners of a replaced session. Most other methods pass straight through to wialonApiClient.
 */
package com.syvozo.gmobile.wialon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.syvozo.gmobile.util.JsonCallback;
import com.syvozo.gmobile.wialon.local.WialonApiClientLocal;
import com.syvozo.gmobile.wialon.pro.WialonApiClientPro;
import com.syvozo.gmobile.wialon.render.RenderManager;
import com.syvozo.gmobile.wialon.resources.Geofence;
import com.syvozo.gmobile.wialon.resources.Resources;
import com.syvozo.gmobile.wialon.unit.Unit;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session {

    public static final int WIALON_TYPE_PRO = 0;
    public static final int WIALON_TYPE_LOCAL = 1;

    private static final String LOG_TAG = "Session";

    @Retention(RetentionPolicy.SOURCE)
    public @interface WialonType {}

    private WialonServer server;
    public WialonApiClient wialonApiClient;
    private User user;
    /**
     * Keyed by unit id; the polling merge in loadUnits adds, repositions and removes entries in
     * place.
     */
    public SparseArray<Unit> units;
    public Resources resources;
    private RenderManager renderManager;
    private static Session currentSession;
    /**
     * Created lazily by startUnitsUpdates; the polling Runnable reschedules itself on it, and
     * removing its callbacks is how polling stops.
     */
    private Handler mHandler;
    /**
     * Fixed at construction. It selects the API client, the unit search flags, the field read
     * as sid on login, and the geocode reply format.
     */
    public final @WialonType int wialonType;

    /**
     * Built on first use and not synchronized, so it should only be reached from one thread.
     */
    public RenderManager getRenderManager() {
        if(renderManager == null) {
            renderManager = new RenderManager(this);
        }
        return renderManager;
    }

    /**
     * Only code 1 has meaning here: it fires INVALID_SESSION with a null payload. Every other code
     * is ignored.
     */
    public void handleErrorDefault(int code) {
        switch (code) {
            case 1:
                EventMachine.getInstance().fireEvent(EventMachine.INVALID_SESSION, null);
                break;
        }
    }

    /**
     * Any server type other than the two known ones leaves wialonApiClient null. The methods below
     * call it without a check, so they require a known type.
     */
    public Session(WialonServer server) {
        this.units = new SparseArray<Unit>();
        this.server = server;
        wialonType = server.getServerType();
        switch (wialonType) {
            case WIALON_TYPE_LOCAL:
                wialonApiClient = new WialonApiClientLocal(server.getSdkUrl());
                break;
            case WIALON_TYPE_PRO:
                wialonApiClient = new WialonApiClientPro(server.getSdkUrl());
                break;
            default:
                wialonApiClient = null;
                break;
        }
    }

    public WialonServer getServer() {
        return server;
    }

    /**
     * Returns 0 before login; updateUnitsLocation passes this value to the geocoder.
     */
    public int getUserId() {
        return user != null ? user.getId():0;
    }

    public User getUser() {
        return user;
    }

    public static Session getCurrentSession() {
        return currentSession;
    }

    /**
     * Switching to a different session first clears the old one: polling stops, units empty and
     * all EventMachine listeners are dropped. Setting the same session again clears nothing.
     */
    public static void setCurrentSession(Session session) {
        if (currentSession != null && currentSession != session) {
            clearSession();
        }
        Session.currentSession = session;
    }

    public static void clearSession() {
        if (currentSession != null) {
            currentSession.clear();
            currentSession = null;
        }
    }

    /**
     * clearListeners removes every listener in the app, not just this session's, so screens must
     * register again after a session switch.
     */
    private void clear(){
        stopUnitsUpdates();
        units.clear();
        resources = null;
        EventMachine.getInstance().clearListeners();
    }

    /**
     * On success the user comes from the reply's "user" object, and the sid comes from "ssid" for
     * PRO or "eid" for LOCAL. The sid is stored before the handler runs, so the handler can
     * already issue requests.
     */
    public void login(final String user, final String password, final ResponseHandler handler) {
        wialonApiClient.login(user, password, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                Session.this.user = new User(json.optJSONObject("user"), Session.this);

                switch (wialonType) {
                    case WIALON_TYPE_PRO:
                        Session.this.wialonApiClient.sid = json.optString("ssid");
                        break;
                    case WIALON_TYPE_LOCAL:
                        Session.this.wialonApiClient.sid = json.optString("eid");
                        break;
                }

                if(handler != null) {
                    handler.onResultSuccess(json);
                }
            }

            @Override
            public boolean onError(int code) {
                // Passes on the handler's return value, or false when no handler was given.
                return handler != null && handler.onResultFailure(code);
            }
        });
    }

    public void updateItemCustomProperty(int itemId, String key, String json, JsonCallback handler) {
        wialonApiClient.updateCustomProperty(itemId, key, json, handler);
    }

    public void updateItemName(int itemId, String name, JsonCallback handler) {
        wialonApiClient.updateItemName(itemId, name, handler);
    }

    public void getZoneData(int resId, List<Long> zones, JsonCallback handler) {
        wialonApiClient.getZoneData(resId, zones, handler);
    }

    /**
     * The search flags depend on the server type; an unknown type sends 0.
     */
    public void loadUnits() {
        int flags;
        switch (wialonType) {
            case WIALON_TYPE_LOCAL:
                flags = WialonApiClientLocal.Flags.UNIT_INFO_BASE | WialonApiClientLocal.Flags.UNIT_INFO_LAST_MESSAGE
                        | WialonApiClientLocal.Flags.UNIT_INFO_SENSORS;
                break;
            case WIALON_TYPE_PRO:
                flags = WialonApiClientPro.Flags.UNIT_INFO_BASE | WialonApiClientPro.Flags.UNIT_INFO_LAST_MESSAGE
                        | WialonApiClientPro.Flags.UNIT_INFO_STATE;
                break;
            default:
                flags = 0;
                break;
        }
        // Overrides parseString to read the raw reply itself. A non-zero "error" field goes to
        // handleError and a JSON failure reports -1; in both cases no units are parsed. A null
        // parse result skips the merge, and the merge is handed to postRunnable rather than run
        // inline.
        wialonApiClient.searchAllItems(flags, new JsonCallback() {
            @Override
            protected void parseString(String string) {
                try {
                    JSONObject data = new JSONObject(string);
                    int errorCode;
                    if ((errorCode = data.optInt("error", 0)) != 0) {
                        handleError(errorCode);
                        return;
                    }
                    final SparseArray<Unit> unitsNew = Unit.parseSearchResult(data, Session.this);
                    if(unitsNew != null) {
                        postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                handlerUnitsUpdate(unitsNew);
                            }
                        });
                    }
                } catch (JSONException e) {
                    handleError(-1);
                }
            }

            // Merge rules: unknown ids are added. An existing unit takes the new position only
            // when its last message time changed; a null new time never counts as a change. Ids
            // absent from the reply are removed.
            void handlerUnitsUpdate (SparseArray<Unit> unitsNew) {
                SparseArray<Unit> unitsAdded = new SparseArray<Unit>();
                SparseArray<Unit> toUpdate;
                List<Integer> deleted = new ArrayList<Integer>();
                // If units is null, the reply becomes the map outright and every unit in it counts
                // as both added and to be updated.
                if (units == null){
                    units = unitsNew;
                    unitsAdded = unitsNew;
                    toUpdate = unitsNew;
                } else {
                    toUpdate = new SparseArray<Unit>();
                    for (int i = 0; i < unitsNew.size(); i++) {
                        Unit unit = unitsNew.valueAt(i);
                        Unit unitCur = units.get(unit.id);
                        if (unitCur == null){
                            unitsAdded.append(unit.id, unit);
                            toUpdate.append(unit.id, unit);
                        } else if(unit.getLastMessageTime() != null && !unit.getLastMessageTime().equals(unitCur.getLastMessageTime())){
                            unitCur.position = unit.position;
                            toUpdate.append(unitCur.id, unitCur);
                            unitCur.loadEngineSensor();
                        }
                    }
                    // Ids to delete are collected first and removed afterwards, because removing
                    // while walking units by index would shift the indices and skip entries.
                    for (int i = 0; i < units.size(); i++) {
                        Unit unit = units.valueAt(i);
                        if(unitsNew.get(unit.id) == null){
                            deleted.add(unit.id);
                        }
                    }
                    for (Integer id : deleted) {
                        units.remove(id);
                    }
                }
                for (int i = 0; i < unitsAdded.size(); i++) {
                    Unit unit = unitsAdded.valueAt(i);
                    units.append(unit.id, unit);
                }

                // Example: 2 units added and none deleted fires UNITS_LIST_UPDATED with a null
                // payload. No adds or deletes but 3 moved units fires UNITS_UPDATED with those 3.
                // UNITS_UPDATED fires even when nothing moved, carrying an empty array.
                if (unitsAdded.size() + deleted.size() > 0) {
                    EventMachine.getInstance().fireEvent(EventMachine.UNITS_LIST_UPDATED, null);
                } else {
                    EventMachine.getInstance().fireEvent(EventMachine.UNITS_UPDATED, toUpdate);
                }
                // Addresses are requested only for units that were added or moved.
                if(toUpdate.size() > 0){
                    updateUnitsLocation(toUpdate);
                }
                // New units load their engine sensor after the events fire; moved units did so
                // during the merge.
                for (int i = 0; i < unitsAdded.size(); i++) {
                    unitsAdded.valueAt(i).loadEngineSensor();
                }
            }
        });
    }

    /**
     * Resources are replaced only when parsing yields a non-null result, and the trip report
     * template is created only when it is missing. Every error is answered with true. updateLocale
     * runs right after the request is sent, not after its reply.
     */
    public void loadResources(final Context context){
        wialonApiClient.loadResources(new JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                final Resources data = Resources.parseSearchResult(response, wialonType);
                if (data != null) {
                    resources = data;
                    EventMachine.getInstance().fireEvent(EventMachine.RESOURCES_UPDATED, data);
                    if (!data.isTripReportCreated()) {
                        data.createTripReportTemplate(context);
                    }
                }
            }

            @Override
            public boolean onError(int code) {
                return true;
            }
        });
        updateLocale();
    }

    /**
     * Only LOCAL servers get this call. The UTC offset for the current moment is sent in seconds:
     * at UTC+3 that is 10800000 ms divided by 1000, giving 10800. The language falls back to "ru"
     * when the locale gives an empty one, and the reply is left to JsonCallback's default
     * handling.
     */
    public void updateLocale() {
        if(wialonType == WIALON_TYPE_LOCAL) {
            TimeZone tz = TimeZone.getDefault();
            long offset = tz.getOffset(new Date().getTime());
            String lang = Locale.getDefault().getLanguage();
            if (lang.isEmpty()) {
                lang = "ru";
            }
            ((WialonApiClientLocal)wialonApiClient).setLocale(offset / 1000, lang, new JsonCallback() {

            });
        }
    }

    /**
     * Calling this again removes the pending poll before posting a new one, so only one polling
     * loop runs. The first poll runs as soon as the main looper reaches it, and each later one is
     * scheduled 10 000 ms after the previous loadUnits call returns.
     */
    public void startUnitsUpdates(){
        if(mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }else {
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loadUnits();
                mHandler.postDelayed(this, 10 * 1000);
            }
        });
    }

    /**
     * Stops future polls only; a reply already in flight still merges into units.
     */
    public void stopUnitsUpdates(){
        if(mHandler != null){
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Unlike login, the handler must be non-null here.
     */
    public void logout(final ResponseHandler handler) {
        wialonApiClient.logout(new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                handler.onResultSuccess(json);
            }

            @Override
            public boolean onError(int code) {
                return handler.onResultFailure(code);
            }
        });
    }

    public void updateZone(int resId, int id, String cmd, Geofence zone, JsonCallback callback) {
        wialonApiClient.updateZone(resId, id, cmd, zone, callback);
    }

    /**
     * Only units with a position are geocoded. Replies are matched to units by index in
     * unitsWithPosition order, so the i-th address goes to the i-th unit with a position. PRO
     * replies carry a "locations" array inside an object, and LOCAL replies are a bare array. Any
     * other type passes a null callback.
     */
    public void updateUnitsLocation(SparseArray<Unit> units) {
        final SparseArray<Unit> unitsWithPosition = new SparseArray<Unit>();
        for (int i = 0; i < units.size(); i++) {
            Unit unit = units.valueAt(i);
            if(unit.position != null) {
                unitsWithPosition.append(unit.id, unit);
            }
        }
        JsonCallback handler = null;
        switch (wialonType) {
            case WIALON_TYPE_PRO:
                handler = new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            JSONArray locations = json.getJSONArray("locations");
                            for (int i = 0; i < locations.length(); i++) {
                                Unit unit = unitsWithPosition.valueAt(i);
                                unit.setAddress(locations.get(i).toString());
                            }
                        } catch (JSONException e) {
                            // A JSON error is only logged, and UNITS_ADDRESS_UPDATED still fires
                            // with whatever addresses were set before it.
                            e.printStackTrace();
                        }
                        EventMachine.getInstance().fireEvent(EventMachine.UNITS_ADDRESS_UPDATED, unitsWithPosition);
                    }
                };
                break;
            case WIALON_TYPE_LOCAL:
                handler = new JsonCallback() {
                    @Override
                    public void onSuccess(JSONArray response) {
                        for (int i = 0; i < unitsWithPosition.size(); i++) {
                            Unit unit = unitsWithPosition.valueAt(i);
                            unit.setAddress(response.opt(i).toString());
                        }
                        EventMachine.getInstance().fireEvent(EventMachine.UNITS_ADDRESS_UPDATED, unitsWithPosition);
                    }
                };
                break;
        }
        wialonApiClient.gisGeocode(getUserId(), unitsWithPosition, handler);
    }

    public void createZoneLayer(int resId, String layerName, int flags, HashSet<Integer> zones, JsonCallback callback) {
        wialonApiClient.createZoneLayer(resId, layerName, flags, zones, callback);
    }

    public void sendCommandToUnit(int id, String cmd, String param, String linkType, JsonCallback callback) {
        wialonApiClient.sendCommandToUnit(id, cmd, param, linkType, callback);
    }

    /**
     * Only asks the VM to collect garbage; it resets no fields.
     */
    void clearData() {
      System.gc();
    }

}
