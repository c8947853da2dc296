// Stand-in for Google Maps' Marker (not the real Maps SDK). It owns the child view that shows
// it in the MapView: an ImageView with the icon's bitmap, tagged with this Marker, whose
// content description is "latitude,longitude". setZIndex sets the view's z.
package com.google.android.gms.maps.model;

import android.widget.ImageView;

public final class Marker {
    private final String id;
    private final LatLng position;
    private final ImageView view;

    /** Stand-in only: made by GoogleMap.addMarker. */
    public Marker(String id, MarkerOptions options, ImageView view) {
        this.id = id;
        this.position = options.position;
        this.view = view;
        view.setTag(this);
        view.setContentDescription(position.latitude + "," + position.longitude);
        setIcon(options.icon);
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        // No descriptor means the default pin, which this stand-in doesn't draw.
        view.setImageBitmap(iconDescriptor == null ? null : iconDescriptor.bitmap);
    }

    public void setZIndex(float zIndex) {
        view.setZ(zIndex);
    }
}
