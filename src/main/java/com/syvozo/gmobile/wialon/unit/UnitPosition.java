/*
 * Parses a location JSON object into nullable fields, treating every missing or JSON-null key as
 * null rather than a default, and converts time from seconds to milliseconds. Unlike Position, it
 * needs no session type and keeps altitude, speed, course and sc boxed.
 */
package com.syvozo.gmobile.wialon.unit;

import org.json.JSONObject;

public class UnitPosition {
    Double lat;
    Double lon;
    Double altitude;
    Long time;
    Integer course;
    Integer speed;
    Integer sc;

    private UnitPosition() {

    }

    public static UnitPosition getInstance(JSONObject location) {
        UnitPosition unitPosition = new UnitPosition();
        unitPosition.lat = (location.isNull("y") ? null : location.optDouble("y"));
        unitPosition.lon = (location.isNull("x") ? null : location.optDouble("x"));
        unitPosition.altitude = (location.isNull("z") ? null : location.optDouble("z"));
        unitPosition.time = (location.isNull("t") ? null : location.optLong("t") * 1000);
        unitPosition.speed = (location.isNull("s") ? null : location.optInt("s"));
        unitPosition.course = (location.isNull("c") ? null : location.optInt("c"));
        unitPosition.sc = (location.isNull("sc") ? null : location.optInt("sc"));
        return unitPosition;
    }
}
