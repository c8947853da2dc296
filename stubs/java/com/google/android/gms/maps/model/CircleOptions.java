// Stand-in for Google Maps' CircleOptions (not the real Maps SDK): the circle is not drawn, so
// the centre, radius and colours given are not kept.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }
}
