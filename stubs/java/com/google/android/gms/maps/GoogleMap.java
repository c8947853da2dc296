// Stand-in for Google Maps' GoogleMap (not the real Maps SDK): no drawing, and circles and
// polylines are not kept. Each marker is a clickable child view of the MapView (an ImageView
// showing the marker's icon, tagged with the Marker, its content description
// "latitude,longitude"); a click runs the marker-click listener and, unless the listener returns
// true, centres the camera on the marker as the real map does. A camera move takes effect at
// once and the camera-idle listener is then called from the main looper.
package com.google.android.gms.maps;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final Runnable cameraIdle = this::cameraIdle;
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).build();
    private int nextMarkerId;
    private OnMarkerClickListener markerClickListener;
    private OnCameraIdleListener cameraIdleListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    /** There is no my-location layer to show: does nothing. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves the camera at once; the idle listener runs once the moves in progress are over. */
    public void animateCamera(CameraUpdate update) {
        camera = update.position;
        view.handler.removeCallbacks(cameraIdle);
        view.handler.post(cameraIdle);
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView markerView = new ImageView(view.getContext());
        Marker marker = new Marker("m" + nextMarkerId++, options, markerView);
        markerView.setClickable(true);
        markerView.setOnClickListener(v -> markerClicked(marker));
        view.addView(markerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle();
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline();
    }

    private void markerClicked(Marker marker) {
        OnMarkerClickListener listener = markerClickListener;
        if (listener != null && listener.onMarkerClick(marker)) {
            return;
        }
        // Default behaviour: centre on the marker, keeping the zoom.
        animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(marker.getPosition())
                .zoom(camera.zoom)
                .build()));
    }

    private void cameraIdle() {
        OnCameraIdleListener listener = cameraIdleListener;
        if (listener != null && !view.destroyed) {
            listener.onCameraIdle();
        }
    }
}
