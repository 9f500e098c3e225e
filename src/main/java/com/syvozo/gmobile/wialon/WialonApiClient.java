package com.syvozo.gmobile.wialon;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.syvozo.gmobile.util.FileCallback;
import com.syvozo.gmobile.util.JsonCallback;
import com.syvozo.gmobile.wialon.resources.Geofence;
import com.syvozo.gmobile.wialon.unit.Sensor;
import com.syvozo.gmobile.wialon.unit.Unit;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base client for the JSON API. Every call is sent asynchronously with enqueue, and results only
 * arrive through the callbacks. Subclasses supply the server-specific methods and the name of the
 * session form field.
 */
public abstract class WialonApiClient {

    public static final String LOG_TAG = "WialonApiClient";


    // Строка из джейсона логина c id сессии. по которому идентифицируется клиент.
    public String sid;

    protected final String sdkUrl;

    // домен сервера, к которому он привязан
    public final String host;
    /**
     * One shared client with 30 s connect and read limits is used by every request from this
     * class.
     */
    private OkHttpClient okClient = new OkHttpClient.Builder()
            .connectTimeout(30000, TimeUnit.MILLISECONDS)
            .readTimeout(30000, TimeUnit.MILLISECONDS)
            .build();


    public WialonApiClient(String sdkUrl){
        this.sdkUrl=sdkUrl;
        // host is derived once and is final. Changing sdkUrl later needs a new client.
        host = getHost(sdkUrl);
    }


    /** Получить хост (протокол и домен) из sdkUrl (например из "https://server.example/wialon/ajax.html")
     */
    private static String getHost(String sdkUrl){

        try {
            URL serverUrl = new URL(sdkUrl);

            return  serverUrl.getProtocol() + "://" + serverUrl.getHost();

        } catch (MalformedURLException e) {
            // When the URL is malformed, host becomes the empty string. URLs built from host then
            // carry only a path.
            return "";
        }
    }

    /**
     * @param user имя пользователя
     * @param password пароль
     * @param jsonCallback коллбек запроса
     */
    public void login(String user, String password, JsonCallback jsonCallback){

        // параметры для запроса
        JSONObject params = new JSONObject();
        try {
            params.putOpt("user", user).putOpt("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // No session exists yet, so sid is not sent. putOpt omits a null user or password from the
        // parameters.
        sendRequest("core/login", params, null, jsonCallback);
    }

    public void logout(JsonCallback jsonCallback){
        sendRequest("core/logout", new JSONObject(), sid, jsonCallback);
    }

    /**
     * Поиск элементов по свойству (core/search_items)
     *
     * @param spec тип элементов (itemsType)
     * @param name имя свойства для поиска
     * @param value маска значения свойства
     * @param sortType свойство для сортировки
     * @param force параметр force запроса
     * @param flags см Flags
     * @param from начальный элемент в массиве
     * @param to конечный
     * @param jsonCallback коллбек запроса
     */
    public void searchItemsByProperty(String spec, String name, String value, String sortType,
                                      int force, int flags, int from, int to, JsonCallback jsonCallback){
        JSONObject params = new JSONObject();
        try {

            // putOpt skips null values, so a null property name, mask or sort type is left out of
            // spec rather than sent as null.
            JSONObject jsonSpec = new JSONObject()
                    .putOpt("itemsType", spec).putOpt("propName", name)
                    .putOpt("propValueMask", value).putOpt("sortType", sortType);
            params.putOpt("spec", jsonSpec)
                    .put("force", force).put("flags", flags).put("from", from).put("to", to);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        sendRequest("core/search_items", params, sid, jsonCallback);
    }

    /**
     * Выполнить набор действий
     * @param params json массив действий
     * @param jsonCallback коллбек
     */
    public void batch(JSONArray params, JsonCallback jsonCallback){

        // This duplicates the body logic of sendRequest, but posts a JSONArray instead of a
        // JSONObject under the same "params" field.
        RequestBody requestBody = new FormBody.Builder()
                .add("svc", "core/batch")
                .add("params", params.toString())
                .build();

        if (sid!= null){
            requestBody = new FormBody.Builder()
                    .add("svc", "core/batch")
                    .add("params", params.toString())
                    .add(sidParamKey(), sid)
                    .build();
        }

        Request request = new Request.Builder()
                .url(sdkUrl)
                .post(requestBody)
                .build();

        okClient.newCall(request).enqueue(jsonCallback);

    }

    /**
     * Найти все объекты
     * @param flags флаги запрашиваемых данных
     * @param jsonCallback коллбек запроса.
     */
    public abstract void searchAllItems(int flags, JsonCallback jsonCallback);

    /**
     * Получает свойства объекта
     * @param itemId запрашиваемый объект
     * @param flags флаги свойств объекта
     * @param jsonCallback коллбек запроса
     */
    public abstract void searchItemWithFlags(int itemId, int flags, JsonCallback jsonCallback);

    /**
     * загрузка ресурса
     * @param jsonCallback json коллбек
     */
    public abstract void loadResources(JsonCallback jsonCallback);

    /**
     * Выполняет отчет на сервере
     * @param resourceId id ресурса отчета.
     * @param reportResourceId id шаблона отчета
     * @param itemId id объекта отчета
     * @param secondId второй id если требуется дополнительный объект
     * @param timeFrom начальное время интервала
     * @param timeTo конечное время интервала
     * @param flags флаги интервала
     * @param jsonCallback колбек запроса
     */
    public abstract void execReport(long resourceId, long reportResourceId, long itemId, long secondId, long timeFrom,
                                    long timeTo, int flags, JsonCallback jsonCallback);

    public void createReportTemplate(JSONObject params, JsonCallback jsonCallback){
        sendRequest("report/update_report", params, sid, jsonCallback);
    }


    /**
     * Все запросы к серверу от класса API проходят через этот метод,
     * время ожидания до 30 сек.
     * @param svc операция к серверу
     * @param params параметры запроса
     * @param sid id сессии, если null - не передается
     * @param jsonCallback коллбек
     */
    protected void sendRequest(String svc, JSONObject params, String sid, JsonCallback jsonCallback){

        // A first body is built without the session field. It is rebuilt with the field only when
        // sid is non-null, which is how login sends no session at all.
        RequestBody requestBody = new FormBody.Builder()
                    .add("svc", svc)
                    .add("params", params.toString())
                    .build();

        if (sid!= null){
            requestBody = new FormBody.Builder()
                    .add("svc", svc)
                    .add("params", params.toString())
                    .add(sidParamKey(), sid)
                    .build();
        }

        Request request = new Request.Builder()
                .url(sdkUrl)
                .post(requestBody)
                .build();

        okClient.newCall(request).enqueue(jsonCallback);
    }

    public void cleanupReport(JsonCallback jsonCallback){
        sendRequest("report/cleanup_result", new JSONObject(), sid, jsonCallback);
    }

    public void updateCustomProperty(int itemId, String name, String value, JsonCallback jsonCallback){
        JSONObject params = new JSONObject();
        try {
            params.put("itemId", itemId).put("name", name).put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest("item/update_custom_property", params, sid, jsonCallback);
    }

    public void updateItemName(int itemId, String name, JsonCallback jsonCallback){
        JSONObject params = new JSONObject();
        try {
            params.put("itemId", itemId).put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest("item/update_name", params, sid, jsonCallback);
    }

    public void getZoneData(int itemId, List<Long> zoneIds, JsonCallback jsonCallback){
        JSONObject params = new JSONObject();
        try {
            // Each id in zoneIds becomes one element of the "col" array, in list order.
            params.put("itemId", itemId).put("col", new JSONArray(zoneIds));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest("resource/get_zone_data", params, sid, jsonCallback);
    }

    /**
     * Загрузить иконку объекта, картинка сжимается до 32x32 и отправляется как PNG
     */
    public void updateUnitImage(int itemId, Bitmap image, JsonCallback jsonCallback){
        // The image is always scaled to exactly 32x32 with filtering, whatever its aspect ratio.
        Bitmap scaledImage = Bitmap.createScaledBitmap(image, 32, 32, true);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        scaledImage.compress(Bitmap.CompressFormat.PNG, 100, stream);

        JSONObject params = new JSONObject();
        try {
            params.put("itemId", itemId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("params", params.toString())
                .addFormDataPart("icon_file", "image.png",
                        RequestBody.create(MediaType.parse("image/png"), stream.toByteArray()))
                .build();

        Request request = new Request.Builder()
                .url(sdkUrl + "?svc=unit/upload_image&" + sidParamKey() + "=" + sid)
                .post(requestBody)
                .build();

        okClient.newCall(request).enqueue(jsonCallback);
    }

    public void exportResult(int format, String name, JSONObject params, FileCallback fileCallback){
        try {
            // This writes into the caller's params object, so the same object keeps "compress" and
            // "format" afterwards.
            params.put("compress", "0").put("format", format);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FormBody requestBody = new FormBody.Builder()
                .add("svc", "report/export_result")
                .add("params", params.toString())
                .add(sidParamKey(), sid)
                .build();

        Request request = new Request.Builder()
                .url(sdkUrl)
                .post(requestBody)
                .build();

        okClient.newCall(request).enqueue(fileCallback);
    }

    public void getSensorsValuesFromLastMessage(long unitId, List<Sensor> sensors, JsonCallback jsonCallback){
        JSONObject params = new JSONObject();
        JSONArray sensorIds = new JSONArray();
        try {
            params.put("unitId", unitId);
            // Sensor ids are sent in list order. An empty list sends an empty "sensors" array.
            for (Sensor sensor : sensors) {
                sensorIds.put(sensor.getId());
            }
            params.put("sensors", sensorIds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest("unit/calc_last_message", params, sid, jsonCallback);
    }

    /**
     * Скачать иконку объекта, адрес зависит от типа сервера текущей сессии
     */
    public void downloadUnitImage(Unit unit, int size, Callback callback){
        String url = this.host;
        // Only PRO and LOCAL types extend the URL. Any other type requests the bare host.
        int wialonType = Session.getCurrentSession().wialonType;
        if (wialonType == Session.WIALON_TYPE_PRO) {
            url = url + "/avl_icon/get/" + unit.id + "/" + size + "/any.png";
        } else if (wialonType == Session.WIALON_TYPE_LOCAL) {
            url = url + "/avl_item_image/" + unit.id + "/" + size + "/any.png";
        }

        Request request = new Request.Builder()
                .url(url)
                .post(new FormBody.Builder().build())
                .build();

        okClient.newCall(request).enqueue(callback);
    }

    /**
     * Выполнить команду на объекте
     * @param itemId id элемента
     * @param commandName имя команды
     * @param param параметры команды
     * @param linkType тип канала связи
     * @param jsonCallback коллбек запроса
     */
    public abstract void sendCommandToUnit(int itemId, String commandName, String param, String linkType, JsonCallback jsonCallback);

    public abstract void updateZone(int accountId, int itemId, String flag, Geofence geofence,
                                    JsonCallback jsonCallback);


    public abstract void executeCommand(int itemId, String name, String linkType, String params,
                                        int timeout, int flags, JsonCallback jsonCallback);

    public abstract void createZoneLayer(int zoneResId, String layerName,
                                         int flags, HashSet<Integer> zoneIds, JsonCallback jsonCallback);

    public abstract void createTrackLayer(String itemName, String msgFilter, long itemId, int timeFrom,
                                 int timeTo, boolean CheckStops, String pathColor, int pathWidth, boolean showArrows,
                                 boolean showPoints, String pointsColor,boolean enableAnnotations,
                                 int skipPoints, JsonCallback jsonCallback);

    public abstract void gisGeocode(int uid, SparseArray<Unit> units, JsonCallback jsonCallback);

    /**
     * Name of the form field or query parameter that carries sid in every request.
     */
    protected abstract String sidParamKey();


}
