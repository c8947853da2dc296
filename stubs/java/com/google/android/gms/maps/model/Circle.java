// Stand-in for Google Maps' Circle (not the real Maps SDK): a circle kept by GoogleMap, not
// drawn; its centre can be moved.
package com.google.android.gms.maps.model;

public final class Circle {
    private final String id;
    private LatLng center;
    private final double radius;
    private final int strokeColor;
    private final float strokeWidth;
    private final int fillColor;

    /** Stand-in only: made by GoogleMap.addCircle. */
    public Circle(String id, CircleOptions options) {
        if (options.center == null) {
            throw new IllegalArgumentException("no center set on CircleOptions");
        }
        this.id = id;
        this.center = options.center;
        this.radius = options.radius;
        this.strokeColor = options.strokeColor;
        this.strokeWidth = options.strokeWidth;
        this.fillColor = options.fillColor;
    }

    public void setCenter(LatLng center) {
        if (center == null) {
            throw new NullPointerException("center must not be null");
        }
        this.center = center;
    }

    @Override
    public String toString() {
        return "Circle{" + id + ", center=" + center + ", radius=" + radius + "}";
    }
}
