/*
 * Represents one tracked unit and drives its loading. parseSearchResult turns a search reply into
 * units keyed by id, each with sensors, an engine sensor and a last position. Later calls fetch
 * more through the session's API client: loadDetailedInformation stores counters and service
 * intervals and then requests sensor values, loadEngineSensor refreshes only the engine sensor,
 * and the image methods fetch or upload the icon. Results arrive in callbacks and are announced
 * through EventMachine, so listeners re-read the fields after each event. The session given at
 * creation decides which JSON keys and request flags apply.
 */
package com.syvozo.gmobile.wialon.unit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.util.JsonCallback;
import com.syvozo.gmobile.util.SimpleCallback;
import com.syvozo.gmobile.wialon.EventMachine;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.Util;
import com.syvozo.gmobile.wialon.local.WialonApiClientLocal;
import com.syvozo.gmobile.wialon.pro.WialonApiClientPro;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A tracked unit with its sensors, last position, counters and service intervals. The loaders here
 * are asynchronous: they fire UNITS_IMAGE_UPDATED when the image changes and UNIT_UPDATED when counters or sensor
 * values change.
 */
public class Unit {
    /**
     * The server's unit id. It is also the key in parseSearchResult's SparseArray and the id sent
     * in the requests below.
     */
    public int id;
    public Bitmap image;
    public List<Sensor> mSensors;
    /**
     * Picked at creation by the exact type "engine operation". It is null when the unit has no
     * such sensor, and then loadEngineSensor does nothing.
     */
    public Sensor engineSensor;
    /**
     * Set only by the instance parseSensors method, to the last fuel sensor met in key order.
     */
    public Sensor fuelSensor;
    public Position position;
    public JSONObject params;

    private Session session;
    private String address;
    private String name;
    /**
     * Null until loadDetailedInformation's callback runs. After that it holds mileage and engine
     * hours when the server sent them.
     */
    private HashMap<String, Integer> mCounters;
    public static final String COUNTER_MILEAGE = "mileage";
    public static final String COUNTER_ENGINE_HOURS = "engine_hours";
    private List<ServiceInterval> mServiceIntervals;
    private String commands;

    /**
     * Thirty minutes in milliseconds, the same unit that getLastMessageTime returns.
     */
    public static final int OFFLINE_TIME_LIMIT = 1000 * 60 * 30;

    private Unit() {

    }

    public static SparseArray<Unit> parseSearchResult(JSONObject data, Session session) {
        JSONArray items = data.optJSONArray("items");
        // A reply without "items" gives null, which differs from the empty array that an empty
        // "items" list gives.
        if (items == null) {
            return null;
        }

        SparseArray<Unit> units = new SparseArray<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject unitItem = items.optJSONObject(i);
            if (unitItem != null) {
                Unit unit = Unit.getInstance(unitItem, session);
                if (unit != null) {
                    // updatePosition reads the session set by getInstance, so it must run after
                    // it. Items without an id are dropped. SparseArray.append falls back to put
                    // when the id is not larger than the last key, so a repeated id replaces the
                    // earlier unit.
                    unit.updatePosition(unitItem);
                    units.append(unit.id, unit);
                }
            }
        }
        return units;
    }
    public static Unit getInstance(JSONObject unitItem, Session session) {
        if (unitItem.isNull("id")) {
            return null;
        }

        Unit unit = new Unit();
        unit.id = unitItem.optInt("id");
        unit.session = session;
        unit.name = unitItem.optString("nm", "");
        // The session type picks which JSON keys Sensor reads. findEngineSensor can iterate safely
        // because parseSensors returns an empty list rather than null.
        unit.mSensors = Sensor.parseSensors(unitItem.optJSONObject("sens"), session.wialonType);
        unit.engineSensor = Sensor.findEngineSensor(unit.mSensors);
        return unit;
    }

    /**
     * Only pro takes the address from "pos"."l". Local leaves address as it was, to be set
     * through setAddress.
     */
    private void updatePosition(JSONObject unitItem) {
        position = Position.getInstance(unitItem, session.wialonType);
        switch (session.wialonType) {
            case Session.WIALON_TYPE_PRO:
                JSONObject jsonPosition  = unitItem.optJSONObject("pos");
                if (jsonPosition != null) {
                    address = Util.getString(jsonPosition, "l");
                }
                break;
            case Session.WIALON_TYPE_LOCAL:
                break;
        }
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void loadInformationWithFlags(int flags, JsonCallback callback) {
        // The callback receives the raw reply; loadDetailedInformation builds its flags before
        // calling this.
        session.wialonApiClient.searchItemWithFlags(id, flags, callback);
    }

    /**
     * Failures are ignored. The image field is assigned and UNITS_IMAGE_UPDATED fired on the main looper, so
     * listeners run on the UI thread.
     */
    public void downloadImage(final Context context) {
        session.wialonApiClient.downloadUnitImage(this, 32, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is closed after decoding. A stream that does not decode gives null, and
                // then nothing is posted.
                final Bitmap image = BitmapFactory.decodeStream(response.body().byteStream());
                response.body().close();
                if (image != null) {
                    // Scales a square icon by screen density, based on the image height. For
                    // example, a 32-pixel-high image at density 2.0 becomes 64 by 64. Width is not
                    // read, so a non-square image comes out square.
                    int size = (int) (image.getHeight() * context.getResources().getDisplayMetrics().density);
                    final Bitmap icon = Bitmap.createScaledBitmap(image, size, size, true);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Unit.this.image = icon;
                            EventMachine.getInstance().fireEvent(EventMachine.UNITS_IMAGE_UPDATED, Unit.this);
                        }
                    });
                }
            }
        });
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public Long getLastMessageTime() {
        return position != null ? position.getTime() : null;
    }

    public boolean isOffline() {
        Long lastActivityTime = getLastMessageTime();
        // No position, or a position without a time, counts as offline.
        if (lastActivityTime == null) return true;
        long phoneTime = new Date().getTime();
        // Compares the phone clock with the server time, so clock skew shifts the result. For
        // example, a 40-minute gap of 2400000 ms is offline.
        long difference = phoneTime - lastActivityTime;
        return difference >= OFFLINE_TIME_LIMIT;
    }

    /**
     * Unlike the static Sensor.parseSensors, this keys sensors by id in a SparseArray and records
     * the fuel sensor as a side effect. A non-numeric key throws NumberFormatException out of this
     * method.
     */
    public SparseArray<Sensor> parseSensors(JSONObject unitItem) {
        SparseArray<Sensor> sensors = new SparseArray<>();
        if (unitItem == null) return sensors;
        JSONObject sensorsJson = unitItem.optJSONObject("sens");
        if (sensorsJson != null) {
            Iterator<String> keys = sensorsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject sensorJson = sensorsJson.optJSONObject(key);
                Sensor sensor = Sensor.getInstance(sensorJson, Integer.parseInt(key), session.wialonType);
                // For local sessions the stored id is the sensor's "id" field, not the map key.
                sensors.append(sensor.getId(), sensor);
                if (sensor.isFuelSensor()) {
                    fuelSensor = sensor;
                }
            }
        }
        return sensors;
    }

    public void loadDetailedInformation() {
        // Types other than PRO and LOCAL request with no flags.
        int flags = 0x0;
        switch (session.wialonType) {
            case Session.WIALON_TYPE_PRO:
                flags |= WialonApiClientPro.Flags.UNIT_INFO_STATE;
                break;
            case Session.WIALON_TYPE_LOCAL:
                flags |= WialonApiClientLocal.Flags.UNIT_INFO_SENSORS | WialonApiClientLocal.Flags.UNIT_INFO_COUNTERS
                        | WialonApiClientLocal.Flags.UNIT_INFO_MAINTENANCE;
                break;
            default:
                break;
        }
        loadInformationWithFlags(flags, new JsonCallback() {
            @Override
            protected void handleJSONObject(JSONObject json) {
                // Pro data is at the top level. Local nests it under "item" and reports error
                // -1 if that is missing. Other types parse an empty object, so counters and
                // intervals come out empty.
                JSONObject response = json;
                switch (session.wialonType) {
                    case Session.WIALON_TYPE_PRO:
                        break;
                    case Session.WIALON_TYPE_LOCAL:
                        response = json.optJSONObject("item");
                        if (response == null) {
                            handleError(-1);
                            return;
                        }
                        break;
                    default:
                        response = new JSONObject();
                        break;
                }

                final HashMap<String, Integer> counters = new HashMap<>();
                if (!response.isNull("cnm")) {
                    // Integer division by 1000, so 12345 becomes 12. getIntervals subtracts this
                    // scaled value.
                    counters.put(COUNTER_MILEAGE, response.optInt("cnm") / 1000);
                }
                if (!response.isNull("cneh")) {
                    counters.put(COUNTER_ENGINE_HOURS, response.optInt("cneh"));
                }
                final List<ServiceInterval> serviceIntervals = ServiceInterval.parseIntervals(response.optJSONObject("si"), session.wialonType);
                // postRunnable comes from JsonCallback. The fields are assigned inside the
                // runnable, and calculateSensors starts only after UNIT_UPDATED fires, so
                // listeners first see the new counters with the old sensor values.
                postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        mCounters = counters;
                        mServiceIntervals = serviceIntervals;
                        EventMachine.getInstance().fireEvent(EventMachine.UNIT_UPDATED, Unit.this);
                        // Skipped when the unit has no sensors, so no empty request is sent.
                        if (mSensors.size() > 0) calculateSensors();
                }
                });
            }
        });
    }

    public void loadEngineSensor() {
        if (engineSensor == null) return;
        List<Sensor> sensorArrayList = new ArrayList<>();
        sensorArrayList.add(engineSensor);
        session.wialonApiClient.getSensorsValuesFromLastMessage(id, sensorArrayList, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The null check covers engineSensor being cleared before the reply arrives. Only
                // a reply that holds the sensor's id as a key fires UNIT_UPDATED.
                super.onSuccess(response);
                if (Unit.this.engineSensor != null) {
                    String sensorKey = String.valueOf(Unit.this.engineSensor.getId());
                    if (response.has(sensorKey)) {
                        Unit.this.engineSensor.setValue(response.optDouble(sensorKey));
                        EventMachine.getInstance().fireEvent(EventMachine.UNIT_UPDATED, Unit.this);
                    }
                }
            }
        });
    }

    private void calculateSensors() {
        session.wialonApiClient.getSensorsValuesFromLastMessage(id, mSensors, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Readings are matched using the sensor id as a string key. Sensors missing from
                // the reply keep their previous value, and UNIT_UPDATED fires either way.
                for (Sensor sensor: mSensors) {
                    String sensorKey = String.valueOf(sensor.getId());
                    if (response.has(sensorKey)) {
                        sensor.setValue(response.optDouble(sensorKey));
                    }
                }
                EventMachine.getInstance().fireEvent(EventMachine.UNIT_UPDATED, Unit.this);
            }
        });
    }

    public String getLastActivity(Context context) {
        Long lastMessageTime = getLastMessageTime();
        if (lastMessageTime != null) {
            String formatString = context.getString(R.string.details_activity_date_format);
            // The pattern comes from a string resource and is formatted in the phone's default
            // locale. When there is no time, an empty string is returned.
            return new SimpleDateFormat(formatString, Locale.getDefault()).format(new Date(lastMessageTime));
        }
        return "";
    }

    public List<ServiceInterval> getServiceIntervals() {
        return mServiceIntervals;
    }

    public HashMap<String, Integer> getCounters() {
        return mCounters;
    }

    /**
     * The image field is replaced only after the server reports success, and the callback runs
     * before UNITS_IMAGE_UPDATED fires.
     */
    public void updateImage(final Bitmap bitmap, final SimpleCallback callback) {
        // On failure the image field stays unchanged. The error code goes to the caller's
        // callback, and its return value is handed back to JsonCallback.
        session.wialonApiClient.updateUnitImage(id, bitmap, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Unit.this.image = bitmap;
                callback.onSuccess();
                EventMachine.getInstance().fireEvent(EventMachine.UNITS_IMAGE_UPDATED, Unit.this);
            }

            @Override
            public boolean onError(int code) {
                return callback.onError(code);
            }
        });
    }

    public String getCommands() {
        return commands;
    }

    public void setCommands(String commands) {
        this.commands = commands;
    }
}
