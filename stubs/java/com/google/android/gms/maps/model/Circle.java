// Stand-in for Google Maps' Circle (not the real Maps SDK): a circle that is not drawn, so
// nothing of it is kept; moving its centre does nothing.
package com.google.android.gms.maps.model;

public final class Circle {
    /** Stand-in only: made by GoogleMap.addCircle. */
    public Circle() {
    }

    public void setCenter(LatLng center) {
    }
}
