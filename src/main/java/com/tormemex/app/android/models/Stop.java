package com.tormemex.app.android.models;

import java.io.Serializable;

/**
 * A stop as the backend sends it. Serializable, as it travels as an intent extra.
 */
public class Stop implements Serializable {
    private Integer id;
    private String name;
    private String description;
    private double lat;
    private double lng;

    public Stop() {
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
