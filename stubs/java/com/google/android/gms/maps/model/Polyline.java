// Stand-in for Google Maps' Polyline (not the real Maps SDK): a line kept by GoogleMap, not
// drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final String id;
    private final List<LatLng> points;
    private final int color;
    private final float width;

    /** Stand-in only: made by GoogleMap.addPolyline. */
    public Polyline(String id, PolylineOptions options) {
        this.id = id;
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
        this.width = options.width;
    }

    @Override
    public String toString() {
        return "Polyline{" + id + ", " + points.size() + " points}";
    }
}
