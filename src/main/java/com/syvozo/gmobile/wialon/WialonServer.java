/*
 * Holds one server's settings taken from a JSON object. getInstance either builds a filled
 * instance or rejects the input with null. toJSON writes the same keys back, so its output can be
 * passed to getInstance again and gives the same values.
 */
package com.syvozo.gmobile.wialon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Сервер Wialon
 */
public class WialonServer {

    private String mapsUrl;

    private int id;

    // ajax url
    private String sdkUrl;

    private String name;

    private int serverType;

    public static WialonServer getInstance(JSONObject server){
        // isNull is true both for a missing key and for a JSON null, so any object without a
        // usable "id" is rejected here.
        if (server == null || server.isNull("id") || !server.has("id")) {
            return null;
        }

        WialonServer instance = new WialonServer();
        // Missing string fields become empty strings rather than null, and a non-numeric id
        // becomes 0 through optInt.
        instance.mapsUrl= server.optString("mapsUrl", "");
        instance.id = server.optInt("id");
        instance.sdkUrl = server.optString("sdkUrl", "");
        instance.name = server.optString("name", "");

        // The match ignores case. "pro" maps to WIALON_TYPE_PRO and "local" to WIALON_TYPE_LOCAL, and toJSON writes the
        // same strings back, so the two stay in step.
        switch(server.optString("serverType", "").toLowerCase()){
            case "pro":
                instance.serverType = Session.WIALON_TYPE_PRO;
                break;
            case "local":
                instance.serverType = Session.WIALON_TYPE_LOCAL;
                break;
            // Any other value, including an absent serverType, rejects the whole object, so each
            // instance returned here holds PRO or LOCAL.
            default:
                return null;

        }

        return instance;
    }

    public String getMapsUrl() {
        return mapsUrl;
    }

    public int getId() {
        return id;
    }

    public String getSdkUrl() {
        return sdkUrl;
    }

    public String getName() {
        return name;
    }

    public JSONObject toJSON(){
        JSONObject object = new JSONObject();

        try {
            object.put("id", id).put("sdkUrl", sdkUrl).put("mapsUrl", mapsUrl)
                    .put("name", name);

            // A serverType matching neither case leaves the key out, and getInstance would then
            // return null for that output.
            switch (serverType){
                case Session.WIALON_TYPE_PRO:
                    object.put("serverType", "pro");
                    break;
                case Session.WIALON_TYPE_LOCAL:
                    object.put("serverType", "local");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    public int getServerType() {
        return serverType;
    }

}
