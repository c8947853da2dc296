package com.tormemex.app.android.models;

import com.google.android.gms.maps.model.Marker;

/**
 * A map marker of a line's stop; type 1 is a middle stop, 2 an end of the line.
 */
public class ItineraryStopMarker {
    private final ItineraryStop stop;
    private final Marker marker;
    private final int type;

    public ItineraryStopMarker(ItineraryStop stop, Marker marker, int type) {
        this.stop = stop;
        this.marker = marker;
        this.type = type;
    }

    public ItineraryStop getStop() {
        return stop;
    }

    public Marker getMarker() {
        return marker;
    }

    public int getType() {
        return type;
    }
}
