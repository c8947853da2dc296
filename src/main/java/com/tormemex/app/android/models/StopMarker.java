package com.tormemex.app.android.models;

import com.google.android.gms.maps.model.Marker;

/**
 * A map marker and the stop it stands for.
 */
public class StopMarker {
    private final Stop stop;
    private final Marker marker;

    public StopMarker(Stop stop, Marker marker) {
        this.stop = stop;
        this.marker = marker;
    }

    public Stop getStop() {
        return stop;
    }

    public Marker getMarker() {
        return marker;
    }
}
