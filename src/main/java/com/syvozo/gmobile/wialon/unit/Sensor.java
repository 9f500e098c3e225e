/*
 * Models a unit's sensor descriptor and turns the server's sensor map, keyed by numeric id
 * strings, into a list. Helpers then find the fuel and engine sensors by their type text. The JSON
 * field names differ between pro and local sessions, so each call passes the session type through.
 * The value is not read from JSON; callers fill it later through setValue once readings arrive.
 */
package com.syvozo.gmobile.wialon.unit;

import com.syvozo.gmobile.wialon.Session;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class Sensor {
    private int id;
    private String type;
    private String name;
    private String metrics;
    /**
     * Stays 0.0 until setValue is called with a reading.
     */
    private double value;

    private Sensor() {
    }

    /**
     * Pro keeps the id passed in. Local replaces it with the "id" field, or -1 if that field
     * is missing. Missing strings become "". Any other type leaves type, name and metrics null.
     */
    public static Sensor getInstance(JSONObject json, int id, int type) {
        Sensor sensor = new Sensor();
        sensor.id = id;
        switch (type) {
            case Session.WIALON_TYPE_PRO:
                sensor.type = json.optString("tp", "");
                sensor.name = json.optString("nm", "");
                sensor.metrics = json.optString("me", "");
                break;
            case Session.WIALON_TYPE_LOCAL:
                sensor.id = json.optInt("id", -1);
                sensor.type = json.optString("t", "");
                sensor.name = json.optString("n", "");
                sensor.metrics = json.optString("m", "");
                break;
            default:
                break;
        }
        return sensor;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Needs the whole type to equal "fuel level", while findFuelSensor accepts any type that
     * contains that text.
     */
    public boolean isFuelSensor() {
        return type != null && type.equals("fuel level");
    }

    public static List<Sensor> parseSensors(JSONObject sensorsJson, int type) {
        List<Sensor> sensors = new ArrayList<>();
        if (sensorsJson != null) {
            Iterator<String> it = sensorsJson.keys();
            while (it.hasNext()) {
                String key = it.next();
                try {
                    JSONObject value = sensorsJson.optJSONObject(key);
                    // A key that is not a number is logged and skipped, so the list can be shorter
                    // than the map. For pro, the key becomes the sensor id.
                    Sensor sensor = Sensor.getInstance(value, Integer.parseInt(key), type);
                    sensors.add(sensor);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return sensors;
    }

    /**
     * Returns the first match in list order, which follows the JSON key order, or null if none
     * matches.
     */
    public static Sensor findFuelSensor(List<Sensor> sensors) {
        for (Sensor sensor : sensors) {
            if (sensor.getType().contains("fuel level")) {
                return sensor;
            }
        }
        return null;
    }

    public static Sensor findEngineSensor(List<Sensor> sensors) {
        for (Sensor sensor : sensors) {
            if (sensor.getType().equals("engine operation")) {
                return sensor;
            }
        }
        return null;
    }
    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getMetrics() {
        return metrics;
    }
}
