/*
 * Holds one maintenance interval of a unit and works out how much is left before the next service.
 * parseIntervals builds the list from the server's "si" map through getInstance. getIntervals
 * later compares the stored last-service points with the unit's current counters, which Unit fills
 * during its detailed load. Each limit applies only when its interval is non-zero, so the result
 * map holds zero to three entries.
 */
package com.syvozo.gmobile.wialon.unit;

import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ServiceInterval {
    /**
     * Keys of the map returned by getIntervals.
     */
    public static final String INTERVAL_TIME = "time";
    public static final String INTERVAL_MILEAGE = "mileage";
    public static final String INTERVAL_ENGINE_HOURS = "engine_hours";
    public int id;
    public String name;
    public String description;
    int mileageInterval;
    int daysInterval;
    int engineHoursInteral;
    /**
     * Seconds since the epoch, compared against the current time divided by 1000.
     */
    long lastServiceForDaysInteral;
    int lastServiceForMileageInteral;
    int lastServiceForEngineHoursInterval;
    int doneTmes;

    private ServiceInterval() {
    }

    /**
     * Returns null when "id" is missing or null, and parseIntervals drops such entries. Pro and
     * local use different keys for the name, text, day interval, last-service time and count.
     * Other types keep only the id. Missing numbers become 0, which getIntervals treats as
     * "interval not set".
     */
    public static ServiceInterval getInstance(JSONObject json, int type) {
        if (json.isNull("id")) {
            return null;
        }
        ServiceInterval serviceInterval = new ServiceInterval();
        serviceInterval.id = json.optInt("id");
        switch (type) {
            case Session.WIALON_TYPE_PRO:
                serviceInterval.name = Util.getString(json, "nm");
                serviceInterval.description = Util.getString(json, "txt");
                serviceInterval.mileageInterval = json.optInt("im");
                serviceInterval.daysInterval = json.optInt("ids");
                serviceInterval.engineHoursInteral = json.optInt("ie");
                serviceInterval.lastServiceForMileageInteral = json.optInt("pm");
                serviceInterval.lastServiceForDaysInteral = json.optLong("pd");
                serviceInterval.lastServiceForEngineHoursInterval = json.optInt("pe");
                serviceInterval.doneTmes = json.optInt("sc");
                return serviceInterval;
            case Session.WIALON_TYPE_LOCAL:
                serviceInterval.name = Util.getString(json, "n");
                serviceInterval.description = Util.getString(json, "t");
                serviceInterval.mileageInterval = json.optInt("im");
                serviceInterval.daysInterval = json.optInt("it");
                serviceInterval.engineHoursInteral = json.optInt("ie");
                serviceInterval.lastServiceForMileageInteral = json.optInt("pm");
                serviceInterval.lastServiceForDaysInteral = json.optLong("pt");
                serviceInterval.lastServiceForEngineHoursInterval = json.optInt("pe");
                serviceInterval.doneTmes = json.optInt("c");
                return serviceInterval;
            default:
                break;
        }
        return serviceInterval;
    }

    public static List<ServiceInterval> parseIntervals(JSONObject jsonObject, int type) {
        List<ServiceInterval> intervals = new ArrayList<>();
        if (jsonObject != null) {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The map keys are ignored; each interval's id comes from its own "id" field.
                JSONObject intervalJson = jsonObject.optJSONObject(key);
                ServiceInterval interval = ServiceInterval.getInstance(intervalJson, type);
                if (interval != null) {
                    intervals.add(interval);
                }
            }
        }
        return intervals;
    }

    /**
     * Each value is what remains: mileage in the counter's scale, days, or engine hours. A
     * negative number means the interval is overdue.
     */
    public HashMap<String, Integer> getIntervals(HashMap<String, Integer> counters) {
        HashMap<String, Integer> intervals = new HashMap<>();
        Integer mileageCounter = counters.get(Unit.COUNTER_MILEAGE);
        if (mileageCounter != null && mileageInterval != 0) {
            // Example: a last service at 10000, an interval of 5000 and a counter of 13000 give
            // 10000 + 5000 - 13000 = 2000 left.
            intervals.put(INTERVAL_MILEAGE, (lastServiceForMileageInteral + mileageInterval) - mileageCounter);
        }
        if (daysInterval != 0) {
            // Computed whenever a day interval is set; this case needs no counter.
            long currentTime = new Date().getTime() / 1000;
            // The cast to int happens before the division, and integer division truncates to whole
            // days. For example, 200000 seconds since service is 2 days, so a 30-day interval
            // leaves 28.
            int daysSinceService = (int) (currentTime - lastServiceForDaysInteral) / (60 * 60 * 24);
            intervals.put(INTERVAL_TIME, daysInterval - daysSinceService);
        }
        // Engine hours work like mileage and are skipped when the counter is missing, as happens
        // when the reply had no "cneh".
        Integer engineHoursCounter = counters.get(Unit.COUNTER_ENGINE_HOURS);
        if (engineHoursCounter != null && engineHoursInteral != 0) {
            intervals.put(INTERVAL_ENGINE_HOURS, (lastServiceForEngineHoursInterval + engineHoursInteral) - engineHoursCounter);
        }
        return intervals;
    }
}
