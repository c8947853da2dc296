// Stand-in for Google Maps' PolylineOptions (not the real Maps SDK): the line is not drawn, so
// the points, colour and width given are not kept.
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    public PolylineOptions() {
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        return this;
    }
}
