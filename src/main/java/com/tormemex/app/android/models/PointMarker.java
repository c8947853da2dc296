package com.tormemex.app.android.models;

import com.google.android.gms.maps.model.Marker;

/**
 * A map marker and the point of sale it stands for.
 */
public class PointMarker {
    private final PointOfSale pointOfSale;
    private final Marker marker;

    public PointMarker(PointOfSale pointOfSale, Marker marker) {
        this.pointOfSale = pointOfSale;
        this.marker = marker;
    }

    public PointOfSale getPointOfSale() {
        return pointOfSale;
    }

    public Marker getMarker() {
        return marker;
    }
}
