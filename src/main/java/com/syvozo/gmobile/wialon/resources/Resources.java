/*
 * Models one resource with its report templates and geofences, built from a search result or
 * resource JSON and refreshed through updateResources. Report work goes through the current
 * Session's API client. executeReport cleans up the previous result, runs a template over an
 * object and time range, and keeps the result as activeReport. exportResult downloads the server's
 * current result to a local file. createTripReportTemplate uploads a trip template read from a
 * bundled raw file and adds it to the template map; isTripReportCreated looks for that template by
 * name.
 */
package com.syvozo.gmobile.wialon.resources;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.util.FileCallback;
import com.syvozo.gmobile.util.FileDownloadHandler;
import com.syvozo.gmobile.util.JsonCallback;
import com.syvozo.gmobile.util.JsonParser;
import com.syvozo.gmobile.util.SimpleCallback;
import com.syvozo.gmobile.wialon.EventMachine;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.Util;
import com.syvozo.gmobile.wialon.render.Layer;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Resources {

    /**
     * Used both to create the trip report template and to detect it, matched by exact string
     * equality.
     */
    public static final String TRIP_REPORT_NAME = "Поездки и стоянки";
    public static final String[] REPORT_FORMATS = new String[]{"html", "pdf", "xls", "xlsx", "xml", "csv"};
    /**
     * Each flag is a distinct single bit, 1 << i, at the same index as its format in
     * REPORT_FORMATS; for example, index 1 holds pdf and 0x02.
     */
    public static final int[] REPORT_FORMATS_FLAGS = new int[]{0x01, 0x02, 0x04, 0x08, 0x10, 0x20};

    private int id;
    private String name;
    private Report activeReport;
    /**
     * Null until the first "zl" block is parsed, so getGeofences can return null.
     */
    SparseArray<Geofence> geofences;
    /**
     * Starts empty rather than null, so isTripReportCreated works before any update.
     */
    private SparseArray<ReportTemplate> reportTemplates = new SparseArray<>();

    private int wialonType;

    public SparseArray<ReportTemplate> getReportTemplates() {
        return reportTemplates;
    }

    private Resources(){}

    public Report getActiveReport() {
        return activeReport;
    }

    public static Resources getInstance(JSONObject json, int wialonType){
        if (!json.has("id")) return null;
        Resources resources = new Resources();
        resources.id = json.optInt("id");
        resources.name = json.isNull("nm") ? "" : json.optString("nm");
        resources.wialonType = wialonType;
        // The resource id is passed on as the resId of each geofence.
        resources.updateResources(json, resources.id);
        return resources;
    }

    /**
     * A missing "rep" or "zl" keeps the current templates or geofences. WIALON_TYPE_LOCAL uses the
     * local geofence parser; any other value uses the pro parser.
     */
    public void updateResources(JSONObject json, int resId){
        JSONObject reportTemplates = json.optJSONObject("rep");
        updateReportTemplates(reportTemplates);
        if (wialonType == Session.WIALON_TYPE_LOCAL){
            JSONObject geofences = json.optJSONObject("zl");
            updateGeofencesLocal(geofences, resId);
        } else {
            JSONObject geofences = json.optJSONObject("zl");
            updateGeofencesPro(geofences, resId);
        }
    }

    public void updateReportTemplates(JSONObject json) {
        if (json == null) return;
        // A fresh map is filled and then swapped in, so templates missing from the new JSON are
        // dropped; with a repeated id the last entry wins.
        SparseArray<ReportTemplate> reportTemplates = new SparseArray<>();
        Iterator<String> keys = json.keys();

        while (keys.hasNext()){
            // Values that are not objects are skipped, and so are entries without an id.
            JSONObject rep = json.optJSONObject(keys.next());
            if (rep == null) continue;
            ReportTemplate template = ReportTemplate.getInstance(rep, wialonType);
            if (template != null) {
                reportTemplates.append(template.id, template);
            }
        }
        this.reportTemplates = reportTemplates;
    }

    public boolean isTripReportCreated(){
        SparseArray<ReportTemplate> reportTemplates = this.reportTemplates;
        for (int i = 0; i < reportTemplates.size(); i++) {
            ReportTemplate t = reportTemplates.valueAt(i);
            // The constant is the receiver, so a template with a null name does not throw.
            if (Resources.TRIP_REPORT_NAME.equals(t.name)) return true;
        }
        return false;
    }

    public void createTripReportTemplate(Context context) {
        int resId;
        switch (wialonType) {
            case Session.WIALON_TYPE_LOCAL:
                resId = R.raw.trip_report_template_local;
                break;
            case Session.WIALON_TYPE_PRO:
                resId = R.raw.trip_report_template_pro;
                break;
            default:
                // Other server types do nothing.
                return;
        }
        String template = Util.readRawResourceToString(resId, context);
        // On a null read nothing is sent.
        if (template == null) return;
        try {
            JSONObject tripReportTemplate = new JSONObject(template);
            // Id 0, this resource's id as itemId and the fixed name overwrite whatever the raw
            // template holds.
            tripReportTemplate.put("id", 0)
                    .put("itemId", id)
                    .put("n", Resources.TRIP_REPORT_NAME);
            Session.getCurrentSession().wialonApiClient.createReportTemplate(tripReportTemplate, new JsonCallback() {
                @Override
                public void onSuccess(JSONArray data) {
                    // The new template is read from index 1 of the response; when that entry is
                    // absent, the local map is left unchanged.
                    JSONObject tripReport = data.optJSONObject(1);
                    if (tripReport == null) return;
                    ReportTemplate template = null;
                    switch (wialonType) {
                        case Session.WIALON_TYPE_LOCAL:
                            template = new ReportTemplate(tripReport.optInt("id"),
                                    Util.getString(tripReport, "n"), Util.getString(tripReport, "ct"));
                            break;
                        case Session.WIALON_TYPE_PRO:
                            template = new ReportTemplate(tripReport.optInt("id"),
                                    Util.getString(tripReport, "name"),
                                    Util.getString(tripReport, "calc_type"));
                            break;
                    }
                    // template cannot be null here, since the method returned earlier for other
                    // types; put is used because the new id can fall anywhere in key order.
                    reportTemplates.put(template.id, template);
                }

                @Override
                public boolean onError(int error) {
                    // Returns true only for error code 7, and nothing changes locally in either
                    // case.
                    return error == 7;
                }
            });
        } catch (JSONException e) {
            // A raw file that is not valid JSON ends here, with only a log.
            e.printStackTrace();
        }
    }

    public void updateGeofencesLocal(JSONObject json, int resId) {
        if (json == null) return;
        // Replaces the map as a whole; values that are not objects and zones without an id are
        // skipped, and a repeated id keeps the last zone.
        SparseArray<Geofence> geofences = new SparseArray<>();
        Iterator<String> keys = json.keys();

        while (keys.hasNext()){
            JSONObject zone = json.optJSONObject(keys.next());
            if (zone == null) continue;
            Geofence geofence = GeofenceLocal.getInstance(zone, resId);
            if (geofence != null) {
                geofences.append(geofence.getId(), geofence);
            }
        }
        this.geofences = geofences;
    }

    public void updateGeofencesPro(JSONObject json, int resId) {
        if (json == null) return;
        // Same flow as updateGeofencesLocal, with parsing delegated to JsonParser.
        SparseArray<Geofence> geofences = new SparseArray<>();
        Iterator<String> keys = json.keys();

        while (keys.hasNext()){
            JSONObject zone = json.optJSONObject(keys.next());
            if (zone == null) continue;
            Geofence geofence = JsonParser.parseGeofencePro(zone, resId);
            if (geofence != null) {
                geofences.append(geofence.getId(), geofence);
            }
        }
        this.geofences = geofences;
    }


    public static Resources parseSearchResult(JSONObject json, int wialonType){
        JSONArray items = json.optJSONArray("items");
        // Only the first item is used; a missing or empty array or a non-object item gives null.
        if (items == null || items.length() == 0) return null;
        JSONObject resourceData = items.optJSONObject(0);
        if (resourceData == null) return null;
        return getInstance(resourceData, wialonType);
    }

    public int getId() {
        return id;
    }

    public void executeReport(final long reportTemplateId, final long reportObjectId,
                              final long from, final long to, final SimpleCallback handler) {
        //cleanup current execution before executing other report
        Session.getCurrentSession().wialonApiClient.cleanupReport(new JsonCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // Cleared only after cleanup succeeds; if cleanup fails, the previous report stays
                // active and the new one is not run.
                activeReport = null;
                // Started only from cleanup's success, so the two calls always happen in this
                // order.
                Session.getCurrentSession().wialonApiClient.execReport(id, reportTemplateId, reportObjectId,
                        0L, from, to, 0, new JsonCallback() {
                            @Override
                            public void onSuccess(JSONObject data) {
                                try {
                                    // Stores the request parameters on the result, so REPORT_EXECUTED
                                    // listeners and later readers know what was run.
                                    data.put("timeFrom", from)
                                            .put("timeTo", to)
                                            .put("reportId", reportTemplateId)
                                            .put("unitId", reportObjectId);
                                    // Built after the puts, so Report.json carries the request
                                    // fields.
                                    Resources.this.activeReport = new Report(data, wialonType);

                                    //parse report layer for local
                                    if (wialonType == Session.WIALON_TYPE_LOCAL) {
                                        JSONObject reportLayerJson = activeReport.json.optJSONObject("reportLayer");
                                        if (reportLayerJson != null) {
                                            Layer reportLayer = new Layer(reportLayerJson);
                                            // Stored under a fixed key, so each local report with
                                            // a layer replaces the previous one; a result without
                                            // reportLayer leaves the old layer in place.
                                            Session.getCurrentSession().getRenderManager().getLayers()
                                                    .put("reportLayer", reportLayer);
                                        }
                                    }
                                    EventMachine.getInstance().fireEvent(EventMachine.REPORT_EXECUTED, data);
                                } catch (JSONException e) {
                                    // If a put fails, the event is not fired and activeReport
                                    // stays null, yet handler.onSuccess still runs.
                                    e.printStackTrace();
                                }
                                handler.onSuccess();
                            }

                            @Override
                            public boolean onError(int error) {
                                return handler.onError(error);
                            }
                        });
            }

            @Override
            public boolean onError(int error) {
                return handler.onError(error);
            }
        });
    }

    public void exportResult(final Context context, int format, String fileNameTemplate, final FileDownloadHandler handler){
        FileCallback fileCallback = new FileCallback(context) {

            @Override
            public void onError(int error) {
                handler.onError(error);
            }

            @Override
            public void onSuccess(File report, String fileName) {
                // The extension is the last dot-separated part of the server's file name, so
                // "trip.xls" gives xls; a null name or a name without a dot falls back to txt.
                String ext = "txt";
                if (fileName != null) {
                    String[] split = fileName.split("\\.");
                    if (split.length >= 2)
                        ext = split[split.length - 1];
                }
                final File reportFile = Util.getReportFile(context, ext);
                // Any earlier file at that path is removed before the copy.
                if (reportFile.exists()) reportFile.delete();
                Util.copyFile(report, reportFile);
                // Only success is posted to the main looper; onError calls handler directly on the
                // thread the callback runs on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onSuccess(reportFile);
                    }
                });
            }
        };
        Session.getCurrentSession().wialonApiClient.exportResult(format, fileNameTemplate, new JSONObject(), fileCallback);
    }

    public SparseArray<Geofence> getGeofences() {
        return geofences;
    }
}
