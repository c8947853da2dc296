package com.tormemex.app.android.models;

import io.realm.RealmObject;

/**
 * A stop of an itinerary. No primary key: a stop repeats across lines and directions.
 * wayId is 11 for the outbound direction and 12 for the return one.
 */
public class ItineraryStop extends RealmObject {
    private Integer id;
    private String name;
    private double lat;
    private double lng;
    private Integer wayId;
    private Integer wayOrder;

    public ItineraryStop() {
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
