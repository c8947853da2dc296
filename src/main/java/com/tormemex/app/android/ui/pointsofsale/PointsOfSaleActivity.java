/*
 * Shows points of sale on a map around the user. Each resume checks location permission, reads the
 * last known location and, once the map is ready, animates the camera there or to a fixed fallback
 * point. Every time the camera stops, loadPointsOfSale recenters a circle and requests the points
 * inside RADIUS, adding a marker for each point not yet shown. Two maps tie markers and points
 * together: marker id to PointMarker for taps, and point id to marker id to skip duplicates.
 * Tapping a marker swaps its icon, raises it and fills the info panel, which the close button
 * hides.
 */
package com.tormemex.app.android.ui.pointsofsale;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tormemex.app.android.R;
import com.tormemex.app.android.apirequests.GetPointsOfSaleRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.models.PointMarker;
import com.tormemex.app.android.models.PointOfSale;
import com.tormemex.app.android.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PointsOfSaleActivity extends BaseActivity {
    private MapView mMapView;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Last known location from the fused provider. It keeps its previous value when the provider
     * returns null, and while it is null the camera falls back to DEFAULT_LAT and DEFAULT_LNG.
     */
    private Location currentUserLocation;
    private GoogleMap googleMap;
    /**
     * The one circle marking the search area: it is created on the first camera idle and only
     * moved after that.
     */
    private Circle circle;
    private TextView mPointInfoName, mPointInfoCity, mPointInfoPhone, mPointInfoAddress;
    private ConstraintLayout mPointInfo;
    private Button mLoadMapButton;
    /**
     * The marker shown as selected, kept so its icon can be restored on close and its icon and
     * z-index can be restored when another marker is tapped.
     */
    private PointMarker lastPointMarker;
    /**
     * Keyed by Marker id; the click listener uses it to find the point behind a tapped marker.
     */
    private Map<String, PointMarker> markers;
    /**
     * Keyed by point id, with the marker id as value. A present key means the point already has a
     * marker, so repeated searches over the same area add no second one.
     */
    private Map<Integer, String> pointsOnMap;
    /**
     * Camera target used when no last location is available.
     */
    static final double DEFAULT_LAT = 28.4592047;
    static final double DEFAULT_LNG = -16.2534887;

    /**
     * Used both as the circle radius, which the Maps API takes in metres, and as the radius
     * argument of the points request.
     */
    static final int RADIUS = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_points_of_sale);

        init();

        /* Load and init map view */
        mMapView = findViewById(R.id.map);
        // The map view is created and resumed here. onResume resumes it again and starts the
        // location lookup, so loading happens on every return to the screen.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        /* Point Info and other elements*/
        mPointInfoName = findViewById(R.id.point_name);
        mPointInfoAddress = findViewById(R.id.point_address);
        mPointInfoPhone = findViewById(R.id.point_phone);
        mPointInfoCity = findViewById(R.id.point_city);
        ImageButton closeButton = findViewById(R.id.close_button);
        mPointInfo = findViewById(R.id.point_info_container);
        mLoadMapButton = findViewById(R.id.load_map_button);

        /* On click listeners*/
        mLoadMapButton.setOnClickListener(view -> getCurrentLocationAndLoadMap());
        closeButton.setOnClickListener(view -> {
            // Restores the normal icon of the last selection before hiding the panel. The z-index
            // and lastPointMarker are left as they are, so the next tap still resets that marker.
            if(lastPointMarker != null){
                lastPointMarker.getMarker().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.tenmas_marker));
            }
            mPointInfo.setVisibility(View.GONE);
        });

        ImageButton backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(view -> onBackPressed());

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        try {
            // Errors from initialising the Maps SDK are only logged, and loading continues
            // regardless.
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        getCurrentLocationAndLoadMap();
    }

    /**
     * Hides the retry button first. With permission, it asks for the last known location and
     * continues to tryLoadMap from the success callback, whether or not a location came back.
     */
    private void getCurrentLocationAndLoadMap() {
        mLoadMapButton.setVisibility(View.GONE);
        if (checkPermissions()) {
            // The listener is bound to this activity, so it is not called once the activity has
            // stopped.
            fusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
                if (location != null) {
                    currentUserLocation = location;
                }
                tryLoadMap();
            });
        } else {
            mLoadMapButton.setVisibility(View.VISIBLE);
        }
    }

    private void tryLoadMap() {
        // Permission is checked again because this runs later, from the location callback, when
        // the state may have changed.
        if (checkPermissions()) {
            mLoadMapButton.setVisibility(View.GONE);
            // Each call registers the listeners again on the map it is given, replacing the ones
            // set on the previous resume.
            mMapView.getMapAsync(googleMap -> {
                this.googleMap = googleMap;
                // The MapView hands the same map on every resume, with the markers already on
                // it, so the lookup tables start empty only once.
                if (markers == null) {
                    markers = new HashMap<>();
                    pointsOnMap = new HashMap<>();
                }
                this.googleMap.setMyLocationEnabled(true);
                this.googleMap.getUiSettings().setMapToolbarEnabled(false);
                // Fires after every camera movement, including the initial animation below, so the
                // first search runs once the camera reaches the user or the fallback point.
                this.googleMap.setOnCameraIdleListener(() -> {
                    loadPointsOfSale(this.googleMap.getCameraPosition().target.latitude, this.googleMap.getCameraPosition().target.longitude);
                });

                this.googleMap.setOnMarkerClickListener(marker -> {
                    PointMarker pm = markers.get(marker.getId());
                    if(pm != null){
                        // The selected marker is drawn above its neighbours. The previous one
                        // drops back to 0 first, so a second tap on the same one keeps it on top.
                        if(lastPointMarker != null){
                            lastPointMarker.getMarker().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.tenmas_marker));
                            lastPointMarker.getMarker().setZIndex(0.0f);
                        }
                        marker.setZIndex(1.0f);
                        pm.getMarker().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.tenmas_marker_selected));
                        lastPointMarker = pm;
                        showPointInfo(pm.getPointOfSale());
                    }

                    // Returning false keeps the map's default marker behaviour, which moves the
                    // camera to the marker. That move ends in a camera idle and a new search
                    // around it.
                    return false;
                });

                // Both branches zoom to level 16; only the target differs.
                if (currentUserLocation != null) {
                    LatLng currentPosition = new LatLng(currentUserLocation.getLatitude(), currentUserLocation.getLongitude());

                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(currentPosition)
                            .zoom(16)
                            .build();

                    this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                } else {
                    LatLng currentPosition = new LatLng(DEFAULT_LAT, DEFAULT_LNG);

                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(currentPosition)
                            .zoom(16)
                            .build();

                    this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            });
        } else {
            mLoadMapButton.setVisibility(View.VISIBLE);
        }
    }

    private void loadPointsOfSale(double latitude, double longitude) {
        // Example: the first idle at (a, b) adds a circle of RADIUS metres centred on (a, b);
        // every later idle only moves that centre.
        if(circle == null){
            CircleOptions circleOptions = new CircleOptions()
                    .center(new LatLng(latitude, longitude))
                    .radius(RADIUS)
                    .strokeColor(getResources().getColor(R.color.map_circle_stroke_color))
                    .strokeWidth(1.f)
                    .fillColor(getResources().getColor(R.color.map_circle_fill_color));

            circle = this.googleMap.addCircle(circleOptions);
        }else{
            circle.setCenter(new LatLng(latitude, longitude));
        }

        // Each idle starts a new request and earlier ones are not cancelled. Each result only adds
        // markers for point ids not seen before.
        GetPointsOfSaleRequestTask getPointsOfSaleRequestTask = new GetPointsOfSaleRequestTask(getAccessToken(), latitude, longitude, RADIUS);
        getPointsOfSaleRequestTask.setListener(new OnApiRequestTaskCompleted() {
            @Override
            public void onApiRequestTaskSucceed(Object result) {
                // The task result is cast to a list of PointOfSale without a type check.
                ArrayList<PointOfSale> pointsOfSale = (ArrayList<PointOfSale>) result;
                for (int i = 0; i < pointsOfSale.size(); i++) {
                    PointOfSale point = pointsOfSale.get(i);
                    // Point ids already in pointsOnMap are skipped, so a point returned by
                    // overlapping searches gets a single marker.
                    if(pointsOnMap.get(point.getId()) == null){
                        Marker marker = googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(point.getLat(), point.getLng()))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.tenmas_marker)));
                        markers.put(marker.getId(), new PointMarker(point, marker));
                        pointsOnMap.put(point.getId(), marker.getId());
                    }
                }
            }

            @Override
            public void onApiRequestTaskFailed(RequestResponse response) {
                Log.e("ERROR", response.getMessage());
                // Code 500 shows the server error message, and any other failure is reported as a
                // connection error. The message is logged in both cases.
                if(response.getCode() == 500){
                    Toast.makeText(getApplicationContext(), getString(R.string.internal_server_error), Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getApplicationContext(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
        getPointsOfSaleRequestTask.execute();
    }

    /**
     * Fills the panel from the point and makes it visible; only the first phone number is shown.
     */
    private void showPointInfo(PointOfSale point){
        mPointInfoName.setText(point.getName());
        mPointInfoAddress.setText(point.getAddress());
        mPointInfoPhone.setText(point.getPhone1());
        mPointInfoCity.setText(point.getCity());
        mPointInfo.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * When either location permission is missing, it requests both with request code 1 and returns
     * false at once. The callers then show the load button so the user can retry after granting.
     */
    public boolean checkPermissions() {
        String[] permissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
        if (!hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns false at the first permission not granted. A null context or a null array skips the
     * loop and yields true.
     */
    private boolean hasPermissions(Context context, String[] permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
