package com.syvozo.gmobile.wialon;

import org.json.JSONObject;

/**
 * Result callback for Session login and logout. The onResultFailure return value becomes the
 * JsonCallback onError result.
 */
public interface ResponseHandler {

    /**
     * handle success server response
     * @param object - json response
     */
    boolean onResultSuccess(JSONObject object);

    /**
     * handle error server response
     * @param code - error code
     */
    boolean onResultFailure(int code);
}
