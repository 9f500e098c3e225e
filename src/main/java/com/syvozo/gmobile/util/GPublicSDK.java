/*
 * Fetches the public server list over HTTP and hands it to a handler supplied by the caller. The
 * request is queued on OkHttp. JsonCallback parses the reply and posts it to the main thread,
 * where the "wialonServers" array becomes a list of server objects.
 */
package com.syvozo.gmobile.util;

import com.syvozo.gmobile.wialon.WialonServer;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

public class GPublicSDK {
    private static final String SERVER_LIST_URL = "https://public-sdk.example/sdk/sdkcore?" +
            "svc=getWialonServers&mask=3";

    public interface  GetWialonServerHandler{
        public void onResultSuccess(List<WialonServer> wialonServers);
        public void onResultFailure(int error);

    }

    public static void getServerList(final GetWialonServerHandler handler) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(SERVER_LIST_URL).get().build();
        Call call = client.newCall(request);
        call.enqueue(new JsonCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                JSONArray array = jsonObject.optJSONArray("wialonServers");
                if(array == null){
                    // A reply without the array goes through the same failure path as a transport
                    // or server error, with code -1.
                    onError(-1);
                    return;
                }
                List<WialonServer> wialonServers = new ArrayList<>();
                for(int i = 0; i < array.length(); i++){
                    JSONObject wsJson = array.optJSONObject(i);
                    WialonServer ws = WialonServer.getInstance(wsJson);
                    if(ws != null){
                        wialonServers.add(ws);
                    }
                }
                handler.onResultSuccess(wialonServers);
            }

            @Override
            public boolean onError(int error) {
                handler.onResultFailure(error);
                // Returning true marks the error as handled, so JsonCallback skips the session's
                // default error handling.
                return true;
            }
        });
    }

}
