/*
 * Wraps a server JSON reply and keeps only its "name" string, which callers use to address a
 * renderer.
 */
package com.syvozo.gmobile.wialon.pro;

import com.syvozo.gmobile.wialon.Util;

import org.json.JSONObject;

public class Renderer {

    private final String name;


    public Renderer(JSONObject data) {
        this.name = Util.getString(data, "name");
    }


    public String getName() {
        return name;
    }
}
