/*
 * Holds one command read from a JSONObject in one of two key layouts chosen by kind, and exposes
 * its name, type, link type and description as strings.
 */
package com.syvozo.gmobile.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Command {
    private JSONObject jsonObject;
    private String name;
    private String type;
    private String linkType;
    private String description;

    /**
     * Kinds 0 and 1 read the same four fields under different keys, and any other kind leaves
     * every field null; getString throws JSONException when a key is missing.
     */
    public Command(JSONObject jb, int kind) throws JSONException{
        switch (kind)
        {
            case(0):
                name = jb.getString("nm");
                type = jb.getString("cn");
                linkType = jb.getString("lt");
                description = jb.getString("cp");
                // Only the kind 0 layout keeps the source object, so getAsJsonObject returns null
                // for kind 1.
                jsonObject = jb;
                break;
            case(1):
                name = jb.getString("n");
                type = jb.getString("c");
                linkType = jb.getString("t");
                description = jb.getString("p");
                break;
        }
    }
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getLinkType() {
        return linkType;
    }

    public String getDescription() {
        return description;
    }

    public JSONObject getAsJsonObject()
    {
      return jsonObject;
    }

    @Override
    public String toString() {
        return getName() + "  " + getType() + "  " + getLinkType() + "   " + getDescription();
    }


}
