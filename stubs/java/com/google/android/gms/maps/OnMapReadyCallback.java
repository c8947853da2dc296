// Stand-in for Google Maps' OnMapReadyCallback (not the real Maps SDK): the callback of
// MapView.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
