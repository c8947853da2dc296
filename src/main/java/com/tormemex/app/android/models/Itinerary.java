package com.tormemex.app.android.models;

import java.util.Date;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * The stops of one line in both directions, cached with the time they were fetched.
 */
public class Itinerary extends RealmObject {
    private Integer id;
    private Date createdAt;
    private RealmList<ItineraryStop> stops;

    public Itinerary() {
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public RealmList<ItineraryStop> getStops() {
        return stops;
    }

    public void setStops(RealmList<ItineraryStop> stops) {
        this.stops = stops;
    }
}
