// Stand-in for Google Maps' Polyline (not the real Maps SDK): a line that is not drawn, so
// nothing of it is kept.
package com.google.android.gms.maps.model;

public final class Polyline {
    /** Stand-in only: made by GoogleMap.addPolyline. */
    public Polyline() {
    }
}
