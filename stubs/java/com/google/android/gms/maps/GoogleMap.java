// Stand-in for Google Maps' GoogleMap (not the real Maps SDK): no drawing, but it keeps the
// markers, circles, polylines and camera the app gives it. Each marker is a clickable child
// view of the MapView (an ImageView showing the marker's icon, tagged with the Marker, its
// content description "latitude,longitude"); a click runs the marker-click listener and, unless
// the listener returns true, centres the camera on the marker as the real map does. A camera
// move takes effect at once and the camera-idle listener is then called from the main looper.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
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

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final Runnable cameraIdle = this::cameraIdle;
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).build();
    private int nextMarkerId;
    private boolean myLocationEnabled;
    private OnMarkerClickListener markerClickListener;
    private OnCameraIdleListener cameraIdleListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    /** Needs a location permission, as the real map does. */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        if (enabled
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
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
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle("c" + circles.size(), options);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline("pl" + polylines.size(), options);
        polylines.add(polyline);
        return polyline;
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
