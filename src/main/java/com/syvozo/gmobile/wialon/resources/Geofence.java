package com.syvozo.gmobile.wialon.resources;

/**
 * A geofence of a resource; GeofencePro and GeofenceLocal add each dialect's shape data. The
 * radius given to the constructor is sent to the server as the width ("w").
 */
public class Geofence {
    private int id;
    private int resId;
    private String name;
    private int type;
    private int width;

    public Geofence() {
    }

    public Geofence(String name, int type, int radius) {
        this.name = name;
        this.type = type;
        this.width = radius;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }
}
