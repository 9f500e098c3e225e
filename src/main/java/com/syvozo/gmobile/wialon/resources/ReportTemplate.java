/*
 * Describes one report template of a resource, holding its id, its display name and the type read
 * from "ct".
 */
package com.syvozo.gmobile.wialon.resources;

import com.syvozo.gmobile.wialon.Session;

import org.json.JSONObject;

public class ReportTemplate {

    public String name;
    public int id;
    public String templateType;

    private ReportTemplate(){}

    public static ReportTemplate getInstance(JSONObject json, int wialonType){
        if (json.isNull("id")) return null;
        ReportTemplate template = new ReportTemplate();
        template.id = json.optInt("id");
        // A null or missing "ct" becomes an empty string rather than null.
        template.templateType = json.isNull("ct") ? "" : json.optString("ct");

        // The name key differs by server type; for any type other than pro or local, name stays
        // null.
        switch (wialonType){
            case Session.WIALON_TYPE_PRO:
                template.name = json.isNull("nm") ? "" : json.optString("nm");
                break;
            case Session.WIALON_TYPE_LOCAL:
                template.name = json.isNull("n") ? "" : json.optString("n");
                break;
        }
        return template;
    }

    public ReportTemplate(int id, String name, String templateType) {
        this.id = id;
        this.name = name;
        this.templateType = templateType;
    }

    public boolean isSpecial() {
        // Compares against the fixed trip report name, which is the name createTripReportTemplate
        // in Resources gives its template.
        return name.equals(Resources.TRIP_REPORT_NAME);
    }
}
