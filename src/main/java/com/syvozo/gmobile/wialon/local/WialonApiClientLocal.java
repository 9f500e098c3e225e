/*
 * Implements the server calls for the local server type. Most methods pack their arguments into a
 * JSONObject and pass it, with the session id in sid, to the inherited sendRequest, which posts it
 * to sdkUrl and enqueues the callback, so every result arrives asynchronously. sidParamKey
 * supplies the form key under which the base class sends that session id. gisGeocode is the one
 * call that bypasses sendRequest: it derives its own URL from sdkUrl and sends coordinates without
 * the session id. Flags holds single-bit masks that callers combine for the flags argument of item
 * searches.
 */
package com.syvozo.gmobile.wialon.local;

import android.util.SparseArray;

import com.syvozo.gmobile.util.JsonCallback;
import com.syvozo.gmobile.wialon.WialonApiClient;
import com.syvozo.gmobile.wialon.resources.Geofence;
import com.syvozo.gmobile.wialon.resources.GeofenceLocal;
import com.syvozo.gmobile.wialon.unit.Unit;

import java.util.HashSet;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WialonApiClientLocal extends WialonApiClient {

    public WialonApiClientLocal(String sdkUrl) {
        super(sdkUrl);
    }

    @Override
    public void searchAllItems(int flags, JsonCallback jsonCallback) {
        // Searches units with the mask "*" on sys_name, sorted by sys_name, with force 1 and the
        // range 0 to 0. Only flags comes from the caller.
        searchItemsByProperty("avl_unit", "sys_name",
                "*", "sys_name", 1, flags,
                0, 0, jsonCallback );
    }

    @Override
    public void loadResources(JsonCallback jsonCallback) {
        // будем возвращать все ресурсы
        searchItemsByProperty("avl_resource", "sys_name",
                "*", "", 1, 14337
                , 0, 0, jsonCallback );
    }

    @Override
    public void executeCommand(int itemId, String name, String linkType, String params, int timeout, int flags, JsonCallback jsonCallback) {
        // putOpt skips a null value instead of writing it, so a null name, linkType or params
        // leaves that key out of the request.
        JSONObject jsonParams = new JSONObject();

        try {
            jsonParams.put("itemId", itemId).putOpt("commandName", name)
                    .putOpt("linkType", linkType).putOpt("param", params)
                    .put("timeout", timeout).put("flags", flags);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest("unit/exec_cmd", jsonParams, sid, jsonCallback);
    }

    /** Удаляет слой
     * @param layerName имя слоя
     * @param jsonCallback коллбек.
     */
    public void removeLayer(String layerName, JsonCallback jsonCallback){

        JSONObject params = new JSONObject();
        try {
            params.put("layerName", layerName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest("render/remove_layer", params, sid, jsonCallback);
    }

    /**
     * Очистка всех созданных слоев
     * @param jsonCallback коллбек
     */
    public void emptyLayers(JsonCallback jsonCallback){
        // The empty JSONObject is still sent, because sendRequest always adds a "params" field.
        sendRequest("render/remove_all_layers", new JSONObject(), sid,
                jsonCallback);
    }

    /**
     * Включение или выключение слоя
     * @param layerName имя слоя
     * @param enable true - включено, false - выключено
     * @param jsonCallback коллбек
     */
    public void enableLayer(String layerName, boolean enable, JsonCallback jsonCallback){

        JSONObject params = new JSONObject();
        try {
            params.put("layerName", layerName);
            params.put("enable", enable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest("render/enable_layer", params, sid, jsonCallback);
    }

    @Override
    public void createTrackLayer(String name, String filter, long itemId, int timeFrom, int timeTo, boolean checkStops, String trackColor, int trackWidth, boolean arrows, boolean showPoints, String pointsColor, boolean enableAnnotations, int skipPoints, JsonCallback jsonCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put("layerName", name);
            params.put("itemId", itemId);
            params.put("timeFrom", timeFrom);
            params.put("timeTo", timeTo);
            params.put("tripDetector", checkStops);
            params.put("trackColor", trackColor);
            params.put("trackWidth", trackWidth);
            params.put("arrows", arrows);
            params.put("points", showPoints);
            params.put("pointColor", pointsColor);
            params.put("annotations", enableAnnotations);
            params.put("flags", skipPoints);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest("render/create_messages_layer", params, sid, jsonCallback);
    }

    @Override
    public void createZoneLayer(int zoneResId, String layerName, int flags, HashSet<Integer> zoneIds, JsonCallback jsonCallback) {

        JSONObject params = new JSONObject();
        try {
            params.put("layerName", layerName);
            params.put("flags", flags);

            JSONArray zones = new JSONArray();

            // Each zone id gets its own entry, all with the same resourceId and a one-element
            // zoneId array. For example, resource 7 with ids {3, 5} gives
            // [{"resourceId":7,"zoneId":[3]},{"resourceId":7,"zoneId":[5]}], in HashSet iteration
            // order. An empty set sends an empty array.
            for(Integer zoneId : zoneIds){

                JSONObject zone = new JSONObject();
                zone.put("resourceId", zoneResId);
                JSONArray zonesId = new JSONArray();
                zonesId.put(zoneId);
                zone.put("zoneId", zonesId);
                zones.put(zone);
            }

            params.put("zones", zones);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest("render/create_zones_layer", params, sid, jsonCallback);
    }

    @Override
    public void execReport(long resourceId, long reportResourceId, long itemId, long secondId,  long timeFrom, long timeTo, int flags, JsonCallback jsonCallback) {
        JSONObject params = new JSONObject();

        try {
            // resourceId is sent as reportResourceId and reportResourceId as reportTemplateId.
            // That second key fits the template id described for this parameter in the abstract
            // method.
            params.put("reportResourceId", resourceId);
            params.put("reportTemplateId", reportResourceId);
            params.put("reportObjectId", itemId);
            params.put("reportObjectSecId", secondId);

            JSONObject interval = new JSONObject();
            // Times arrive in milliseconds and are sent in seconds by integer division, which
            // drops the remainder. For example, 90500 becomes 90.
            interval.put("from", timeFrom/1000);
            interval.put("to", timeTo/1000);
            interval.put("flags", flags);

            params.put("interval", interval);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest("report/exec_report", params, sid, jsonCallback);
    }

    @Override
    public void updateZone(int accountId, int itemId, String flag, Geofence geofence, JsonCallback jsonCallback) {
        JSONObject params = new JSONObject();
        // The cast throws ClassCastException unless the caller passes a GeofenceLocal, so only
        // that subtype works with this client.
        GeofenceLocal geofenceLocal = (GeofenceLocal) geofence;
        try {
            // accountId goes out as itemId and itemId as id. The zone fields use the server's
            // short keys n, d, t, w, f, c and p.
            params.put("itemId", accountId).put("id", itemId).put("callMode", flag)
                    .put("n", geofenceLocal.getName()).put("d", geofenceLocal.getDescription())
                    .put("t", geofenceLocal.getType())
                    .put("w", geofenceLocal.getWidth()).put("f", geofenceLocal.getFlag())
                    .put("c", geofenceLocal.getColor())
                    .put("p",geofenceLocal.getPoints());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest("resource/update_zone", params, sid, jsonCallback);
    }

    @Override
    public void searchItemWithFlags(int itemId, int flags, JsonCallback jsonCallback) {
        JSONObject params = new JSONObject();
        try {
            // With int values putOpt can never receive null, so it behaves here exactly like put.
            params.putOpt("id", itemId);
            params.putOpt("flags", flags);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest("core/search_item", params, sid, jsonCallback);
    }

    @Override
    public void sendCommandToUnit(int itemId, String commandName, String param, String linkType, JsonCallback jsonCallback) {
        JSONObject jsonParams = new JSONObject();

        try {
            jsonParams.put("itemId", itemId);
            jsonParams.put("commandName", commandName);
            jsonParams.put("linkType", linkType);
            jsonParams.put("param", param);
        // время ожидания на сервере 60 сек
            jsonParams.put("timeout", 60);
            jsonParams.put("flags", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest("unit/exec_cmd", jsonParams, sid, jsonCallback);
    }

    /**
     * установить локаль на сервере
     * @param tzOffset смещение от гмт
     * @param language язык, например ru
     * @param jsonCallback коллбек
     */
    public void setLocale(long tzOffset, String language, JsonCallback jsonCallback) {
        JSONObject params = new JSONObject();
        try {
            // tzOffset is sent unchanged as a long, and the server interprets its unit.
            params.put("tzOffset", tzOffset).put("language", language);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest("render/set_locale", params, sid, jsonCallback);
    }

    @Override
    public void gisGeocode(int uid, SparseArray<Unit> units, JsonCallback jsonCallback) {
         /* lat - широта
        lon - долгота
        flags - флаги гео заголовка
         */

        JSONArray jsonCoords = new JSONArray();

        // Iterating by index with valueAt yields units in ascending key order. Every unit needs a
        // non-null position. A JSONException, for example from a NaN coordinate, skips only that
        // unit, so the coords array can end up shorter than units.
        for(int i=0;i< units.size();i++){
            Unit unit = units.valueAt(i);
            JSONObject coord = new JSONObject();

            try {
                coord.put("lat", unit.position.getLat()).put("lon", unit.position.getLon());
                jsonCoords.put(coord);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // конструируем адрес. берем первый слеш после https или http
        int slashIndex = sdkUrl.indexOf('/', 8);
        String mapsUrl = sdkUrl.substring(0, slashIndex) + '/';


        // запрос геокодирования отправляется на /gis_geocode
        FormBody requestBody = new FormBody.Builder()
                .add("coords", jsonCoords.toString())
                .add("flags", "1255211008")
                .add("uid", String.valueOf(uid))
                .build();

        // сам запрос и его отправка
        Request request = new Request.Builder()
                .url(mapsUrl + "gis_geocode")
                .post(requestBody)
                .build();

        // A new OkHttpClient with default settings is built for this call. The base class client
        // and its 30-second timeouts are private and cannot be reached from here.
        OkHttpClient okClient = new OkHttpClient();
        okClient.newCall(request).enqueue(jsonCallback);

    }

    @Override
    protected String sidParamKey() {
        // The base class uses this key for the session field in sendRequest, batch and
        // exportResult, and in the query string of the image upload.
        return "sid";
    }

    public void uploadUnitImage(int itemId, JsonCallback jsonCallback) {

    }


    /**
     * Each constant is a single bit, and no two constants share one, so they combine with bitwise
     * OR. For example, UNIT_INFO_BASE | UNIT_INFO_LAST_MESSAGE gives 0x401, which is 1025.
     */
    public class Flags {
        /*Базовая информация*/
        public static final int UNIT_INFO_BASE = 0x00000001;
        /*Пользовательские свойства элемента*/
        public static final int UNIT_INFO_CUSTOM_PROPERTIES = 0x00000002;
        /*Свойства биллинга*/
        public static final int UNIT_INFO_BILLING_PROPERTIES = 0x00000004;
        /*Произвольные поля*/
        public static final int UNIT_INFO_CUSTOM_FIELDS = 0x00000008;
        /*Изображение*/
        public static final int UNIT_INFO_IMAGE = 0x00000010;
        /*Сообщения*/
        public static final int UNIT_INFO_MESSAGES = 0x00000020;
        /*Административные поля*/
        public static final int UNIT_INFO_ADMINISTRATIVE_FIELDS = 0x00000080;
        /*Свойства расширенной конфигурации*/
        public static final int UNIT_INFO_ADVANCED_PROPERTIES = 0x00000100;
        /*Доступные элементу команды*/
        public static final int UNIT_INFO_AVAILABLE_COMMANDS = 0x00000200;
        /*Информация по последнему сообщению*/
        public static final int UNIT_INFO_LAST_MESSAGE = 0x00000400;
        /**
         * Constants are not in bit order: this one and several below sit above the sensor bit
         * 0x1000, so check the whole list before adding a value.
         */
        public static final int UNIT_INFO_UNIT_REPORT_CONFIG = 0x00020000;

        /*Датчики*/
        public static final int UNIT_INFO_SENSORS = 0x00001000;
        /*GUID*/
        public static final int UNIT_INFO_GUID = 0x00000040;

        /*Параметры сообщений*/
        public static final int UNIT_INFO_UNIT_MESSAGE_PARAMS = 0x00100000;

        /*Позиция элемента*/
        public static final int UNIT_INFO_UNIT_POSITION = 0x00400000;

        /*Все команды элемента*/

        public static final int UNIT_INFO_UNIT_ALL_COMMANDS = 0x00080000;


        public static final int UNIT_INFO_COUNTERS  = 0x00002000;

        /*Техобслуживание*/
        public static final int UNIT_INFO_MAINTENANCE = 0x00008000;
    }
}
