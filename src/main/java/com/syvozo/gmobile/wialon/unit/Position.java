/*
 * Turns a unit's JSON item into a read-only snapshot of its last known fix: coordinates, altitude,
 * speed, satellites, course, time and raw parameters. The constructor is private, so the static
 * factory is the only way to create one. The factory uses the session's server type to pick which
 * JSON objects to read, and the getters return the fields unchanged. Time is kept in milliseconds.
 * Latitude, longitude and time stay null when the server sends them missing or null, so callers
 * must check them before use.
 */
package com.syvozo.gmobile.wialon.unit;

import com.syvozo.gmobile.wialon.Session;

import org.json.JSONObject;

public class Position {
    /**
     * Boxed so that a missing or JSON-null "y", and "x" for lon, stays null instead of becoming 0.
     */
    private Double lat;
    private Double lon;
    /**
     * optDouble gives NaN rather than 0 when "z" is absent, so altitude can be NaN.
     */
    private double altitude;
    private int speed;
    private int satellitesCount;
    private int course;
    /**
     * Milliseconds: the server's seconds are multiplied by 1000, so t = 1500 gives 1500000.
     */
    private Long time;
    /**
     * The "p" object is held by reference, or is null if absent, so later changes to the source
     * JSON show here.
     */
    private JSONObject parameters;

    private Position() {

    }

    /**
     * Builds a Position from a unit item. Pro reads everything from "pos"; local reads
     * coordinates from "pos" but time and parameters from "lmsg". Returns null if the needed
     * objects are absent, and for any other type.
     */
    public static Position getInstance(JSONObject unitItem, int type) {
        JSONObject lastMessage = null;
        JSONObject jsonPosition = null;
        Position position;
        switch (type) {
            case Session.WIALON_TYPE_PRO:
                jsonPosition  = unitItem.optJSONObject("pos");
                // For pro, an empty "pos" counts as no position. Local only checks that the
                // objects are present.
                if (jsonPosition == null || jsonPosition.length() == 0) {
                    return null;
                }
                position = new Position();
                position.lat = (jsonPosition.isNull("y") ? null : jsonPosition.optDouble("y"));
                position.lon = (jsonPosition.isNull("x") ? null : jsonPosition.optDouble("x"));
                position.altitude = jsonPosition.optDouble("z");
                position.time = (jsonPosition.isNull("t") ? null : jsonPosition.optLong("t") * 1000);
                // Missing speed, satellite count and course become 0 through optInt, so 0 cannot
                // be told apart from absent.
                position.speed = jsonPosition.optInt("s");
                position.satellitesCount = jsonPosition.optInt("sc");
                position.course = jsonPosition.optInt("c");
                position.parameters = jsonPosition.optJSONObject("p");
                return position;
            case Session.WIALON_TYPE_LOCAL:
                lastMessage = unitItem.optJSONObject("lmsg");
                jsonPosition  = unitItem.optJSONObject("pos");
                if (lastMessage == null || jsonPosition == null) {
                    return null;
                }
                position = new Position();
                position.lat = (jsonPosition.isNull("y") ? null : jsonPosition.optDouble("y"));
                position.lon = (jsonPosition.isNull("x") ? null : jsonPosition.optDouble("x"));
                position.altitude = jsonPosition.optDouble("z");
                position.speed = jsonPosition.optInt("s");
                position.satellitesCount = jsonPosition.optInt("sc");
                position.course = jsonPosition.optInt("c");
                position.time = (lastMessage.isNull("t") ? null : lastMessage.optLong("t") * 1000);
                position.parameters = lastMessage.optJSONObject("p");
                return position;
        }
        return null;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public int getSpeed() {
        return speed;
    }

    public double getAltitude() {
        return altitude;
    }

    public int getCourse() {
        return course;
    }

    public int getSatellitesCount() {
        return satellitesCount;
    }

    public Long getTime() {
        return time;
    }

    public JSONObject getParameters() {
        return parameters;
    }
}
