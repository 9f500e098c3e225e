/*
 * Base OkHttp callback that reads a response body as JSON and passes it to overridable hooks on
 * the main thread. The whole body is read on the network thread, and only its first JSON value is
 * parsed. A transport failure, a body that cannot be parsed, or an object with a nonzero "error"
 * field becomes an error code. Other objects and all arrays go to the matching onSuccess. If
 * onError returns false, the error goes to the current session's default handler, when a session
 * exists.
 */
package com.syvozo.gmobile.util;

import android.os.Handler;
import android.os.Looper;

import com.syvozo.gmobile.wialon.Session;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class JsonCallback implements Callback {

    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        handleError(-1);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String string = response.body().string();
        response.body().close();
        parseString(string);
    }

    public void onSuccess(JSONObject jsonObject) {}
    public void onSuccess(JSONArray jsonArray) {}
    public boolean onError(int error){return false;}

    protected void postRunnable(Runnable runnable){
        // Creates a new main-looper handler if the field is null, so posting always has a target.
        if(mHandler == null){
            mHandler = new Handler(Looper.getMainLooper());
        }
        mHandler.post(runnable);
    }

    protected void parseString(final String s){
        try {
            JSONTokener jsonTokener = new JSONTokener(s);
            final Object object = jsonTokener.nextValue();
            if (object instanceof JSONObject) {
                final JSONObject jsonObject = (JSONObject) object;
                // A missing "error" field reads as 0, so a plain object counts as success.
                int errorCode = jsonObject.optInt("error");
                if (errorCode == 0) {
                    handleJSONObject(jsonObject);
                } else{
                    handleError(errorCode);
                }
            } else if (object instanceof JSONArray) {
                handleJSONArray((JSONArray) object);
            }
            else{
                // Any other top-level value, such as a bare string or number, is reported as error
                // -1.
                handleError(-1);
            }
        } catch (JSONException e) {
            handleError(-1);
        }
    }
    protected void handleJSONObject(final JSONObject jsonObject){
        postRunnable(new Runnable() {
            @Override
            public void run() {
                onSuccess(jsonObject);
            }
        });
    }

    protected void handleJSONArray(final JSONArray jsonArray){
        postRunnable(new Runnable() {
            @Override
            public void run() {
                onSuccess(jsonArray);
            }
        });

    }
    protected void handleError(final int errorCode){
        postRunnable(new Runnable() {
            @Override
            public void run() {
                if(!onError(errorCode)){
                    handleErrorDefault(errorCode);
                }
            }
        });
    }
    private void handleErrorDefault(int errorCode){
        Session session = Session.getCurrentSession();
        if(session == null) return;
        session.handleErrorDefault(errorCode);
    }


}
