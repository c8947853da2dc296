/*
 * Fragment form of the points-of-sale map, hosted by MainActivity, which supplies the permission
 * check and the access token. Once the view exists, permission is checked, the last location is
 * read, and the camera is moved there or to a fallback point. Each camera idle recenters the
 * search circle and requests points within RADIUS, adding a marker for each new point id. Every
 * map delivery rebuilds the marker lookup tables, and a map different from the previous one also
 * drops the stored circle. Marker taps highlight the marker and fill the info panel.
 */
package com.tormemex.app.android.ui.pointsofsale;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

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
import com.tormemex.app.android.ui.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PointsOfSaleFragment extends Fragment {
    private MapView mMapView;
    private FusedLocationProviderClient fusedLocationClient;
    private Location currentUserLocation;
    /**
     * The host activity, cast to MainActivity in onCreateView. The fragment must be hosted by a
     * MainActivity or that cast throws.
     */
    private MainActivity activity;
    private GoogleMap googleMap;
    private Circle circle;
    private TextView mPointInfoName, mPointInfoCity, mPointInfoPhone, mPointInfoAddress;
    private ConstraintLayout mPointInfo;
    private Button mLoadMapButton;
    private PointMarker lastPointMarker;
    /**
     * Marker id to PointMarker, rebuilt on every map delivery and used by the tap listener.
     */
    private Map<String, PointMarker> markers;
    /**
     * Point id to marker id. A present key stops a point from getting a second marker while these
     * tables last.
     */
    private Map<Integer, String> pointsOnMap;
    static final double DEFAULT_LAT = 28.4592047;
    static final double DEFAULT_LNG = -16.2534887;

    /**
     * Circle radius in metres, also passed as the radius argument of the points request.
     */
    static final int RADIUS = 300;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_points_of_sale, container, false);

        /* Load and init map view */
        mMapView = view.findViewById(R.id.map);
        // Created and resumed as soon as the view is inflated, before the fragment itself is
        // resumed.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        // Stored for the later callbacks; the location client below is also built from it.
        activity = (MainActivity) getActivity();

        /* Point Info and other elements*/
        mPointInfoName = view.findViewById(R.id.point_name);
        mPointInfoAddress = view.findViewById(R.id.point_address);
        mPointInfoPhone = view.findViewById(R.id.point_phone);
        mPointInfoCity = view.findViewById(R.id.point_city);
        Button closeButton = view.findViewById(R.id.close_button);
        mPointInfo = view.findViewById(R.id.point_info_container);
        mLoadMapButton = view.findViewById(R.id.load_map_button);

        /* On click listeners*/
        mLoadMapButton.setOnClickListener(v -> getCurrentLocationAndLoadMap());
        // Resets the last selection to its normal icon and hides the panel; lastPointMarker stays
        // set.
        closeButton.setOnClickListener(v -> {
            if(lastPointMarker != null){
                lastPointMarker.getMarker().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_tenmas_marker));
            }
            mPointInfo.setVisibility(View.GONE);
        });

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Uses the activity's application context. Errors here are only logged, and loading
            // still starts.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs once per created view. onResume only resumes the map view and does not reload.
        getCurrentLocationAndLoadMap();
    }

    private void getCurrentLocationAndLoadMap() {
        mLoadMapButton.setVisibility(View.GONE);
        // Permission comes from the host activity, and a false result leaves the load button
        // visible for a retry.
        if (activity.checkPermissions()) {
            // The listener is bound to the host activity, which drops it when the activity stops.
            // A null location leaves the earlier value in place.
            fusedLocationClient.getLastLocation().addOnSuccessListener(activity, location -> {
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
        // Checked again because this runs from the asynchronous location callback.
        if (activity.checkPermissions()) {
            mLoadMapButton.setVisibility(View.GONE);
            mMapView.getMapAsync(googleMap -> {
                // A circle drawn on an earlier view's map is not on this one.
                if (googleMap != this.googleMap) circle = null;
                this.googleMap = googleMap;
                // The tables are replaced on every delivery, whether or not the map is a new one.
                markers = new HashMap<>();
                pointsOnMap = new HashMap<>();
                this.googleMap.setMyLocationEnabled(true);
                this.googleMap.getUiSettings().setMapToolbarEnabled(false);
                // The initial camera animation below ends in an idle, which triggers the first
                // search.
                this.googleMap.setOnCameraIdleListener(() -> {
                    loadPointsOfSale(this.googleMap.getCameraPosition().target.latitude, this.googleMap.getCameraPosition().target.longitude);
                });

                this.googleMap.setOnMarkerClickListener(marker -> {
                    // Looks up the point behind the tapped marker by the marker's id.
                    PointMarker pm = markers.get(marker.getId());
                    if(lastPointMarker != null){
                        lastPointMarker.getMarker().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_tenmas_marker));
                        lastPointMarker.getMarker().setZIndex(0.0f);
                    }
                    // Raised after the previous one drops, so a second tap keeps it on top.
                    marker.setZIndex(1.0f);
                    pm.getMarker().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_tenmas_marker_selected));
                    lastPointMarker = pm;
                    showPointInfo(pm.getPointOfSale());
                    // Returning false keeps the default behaviour of moving the camera to the
                    // marker, which leads to a new search around it.
                    return false;
                });

                // Zoom is 16 in both branches; the target is the last location or the fallback
                // point.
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
        // The first idle on a map adds the circle; later idles only move its centre.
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

        // Each idle sends a new request with the host's access token. Results only add markers for
        // point ids not yet in pointsOnMap.
        GetPointsOfSaleRequestTask getPointsOfSaleRequestTask = new GetPointsOfSaleRequestTask(activity.getAccessToken(), latitude, longitude, RADIUS);
        getPointsOfSaleRequestTask.setListener(new OnApiRequestTaskCompleted() {
            @Override
            public void onApiRequestTaskSucceed(Object result) {
                ArrayList<PointOfSale> pointsOfSale = (ArrayList<PointOfSale>) result;
                for (int i = 0; i < pointsOfSale.size(); i++) {
                    PointOfSale point = pointsOfSale.get(i);
                    // Example: if two overlapping searches both return point 7, the first adds its
                    // marker and records 7, and the second finds 7 and skips it.
                    if(pointsOnMap.get(point.getId()) == null){
                        Marker marker = googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(point.getLat(), point.getLng()))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_tenmas_marker)));
                        markers.put(marker.getId(), new PointMarker(point, marker));
                        pointsOnMap.put(point.getId(), marker.getId());
                    }
                }
            }

            @Override
            public void onApiRequestTaskFailed(RequestResponse response) {
                // Skip if the fragment is no longer attached to its activity
                if (!isAdded() || getActivity() == null) return;

                // Every failure shows the same connection message, whatever its code.
                Toast.makeText(getContext(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            }
        });

        getPointsOfSaleRequestTask.execute();
    }

    /**
     * Fills the panel with name, address, first phone number and city, then shows it.
     */
    private void showPointInfo(PointOfSale point){
        mPointInfoName.setText(point.getName());
        mPointInfoAddress.setText(point.getAddress());
        mPointInfoPhone.setText(point.getPhone1());
        mPointInfoCity.setText(point.getCity());
        mPointInfo.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards each lifecycle call to the map view, which relies on these calls to draw and to
        // track location.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    // The MapView belongs to the view, so it is destroyed with it.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }
}
