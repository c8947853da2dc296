/*
 * Shows the route to the stop on a Google map: a stop marker, the first route's overview line and
 * a camera move to the user's location. It shares the stop, routes and current user location with
 * the host StopActivity, so routes fetched by the legs fragment are drawn without a new request.
 * checkRoutesAndRender follows the same order as the legs view, stop first, then permission and
 * last location, then directions, and ends in loadMap, which draws once the MapView hands over its
 * GoogleMap. The MapView is driven by hand from the fragment's lifecycle callbacks, which it needs
 * in order to draw and free its resources.
 */
package com.tormemex.app.android.ui.stops;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.tormemex.app.android.R;
import com.tormemex.app.android.apirequests.GetDirectionsRequestTask;
import com.tormemex.app.android.apirequests.GetStopRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.models.GoogleMapsRoute;
import com.tormemex.app.android.models.Stop;

import java.util.ArrayList;

public class StopInstructionsMapFragment extends Fragment {
    /**
     * Host activity, set in onCreate; holds the stop, routes and current user location read by
     * every method here.
     */
    private StopActivity activity;

    private MapView mMapView;
    private Button mLegsButton;
    private Button mLoadMapButton;
    private ProgressBar mProgressBar;

    /**
     * Set in each getMapAsync callback so the steps in that callback act on the map just
     * delivered.
     */
    private GoogleMap googleMap;
    /**
     * Once set, loadMap skips drawing the route again, so repeated calls add no second line.
     */
    private Polyline routePolyline;

    public StopInstructionsMapFragment() {
        // Required empty public constructor
    }

    public static StopInstructionsMapFragment newInstance(String accessToken, String stopId) {
        StopInstructionsMapFragment fragment = new StopInstructionsMapFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = (StopActivity) this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_stop_instructions_map, container, false);

        this.mLegsButton = view.findViewById(R.id.show_indications);
        this.mLoadMapButton = view.findViewById(R.id.load_map_button);
        this.mProgressBar = view.findViewById(R.id.progress_bar);

        this.mMapView = view.findViewById(R.id.map);
        // MapView must get onCreate with the saved state before any other use; the early onResume
        // lets it start drawing on first show.
        this.mMapView.onCreate(savedInstanceState);
        this.mMapView.onResume();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The click listener is set here because the button is found in onCreateView, which always
        // runs before this.
        this.mLegsButton.setOnClickListener(v -> this.activity.loadStopInstructionsLegs());

        this.checkRoutesAndRender();
    }

    /**
     * Same order as the legs view: no stop means reload it; a stop with routes goes straight to
     * loadMap; otherwise permission and a last known location come before the directions request.
     * The load button is hidden first and shown again wherever the chain stops without a map.
     */
    private void checkRoutesAndRender() {
        if (this.activity.getStop() != null) {
            this.mLoadMapButton.setVisibility(View.GONE);
            if (this.activity.getRoutes() != null) {
                this.loadMap();
            } else {
                if (this.activity.checkPermissions()) {
                    this.activity.getFusedLocationClient().getLastLocation()
                            .addOnSuccessListener(this.activity, (location) -> {
                                if (location != null) {
                                    this.getRoutes(location);
                                    // Stored on the activity so that loadMap can centre the camera
                                    // on it once the routes arrive.
                                    this.activity.setCurrentUserLocation(location);
                                } else {
                                    Toast.makeText(this.getContext(), this.getString(R.string.location_required),
                                            Toast.LENGTH_SHORT).show();
                                    this.mLoadMapButton.setVisibility(View.VISIBLE);
                                }
                            });
                } else {
                    Toast.makeText(this.getContext(), R.string.location_required, Toast.LENGTH_LONG).show();
                    this.mLoadMapButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            this.reloadStop();
        }
    }

    /**
     * Permission is checked again because setMyLocationEnabled throws a SecurityException without
     * location permission. getMapAsync delivers the map on the main thread, possibly later, and
     * all drawing happens in that callback.
     */
    private void loadMap() {
        if (this.activity.checkPermissions()) {
            this.mMapView.getMapAsync(googleMap -> {
                this.googleMap = googleMap;

                // Se activa el mostrar la ubicación del usuario y se desactiva la barra de
                // herramientas del mapa
                this.googleMap.setMyLocationEnabled(true);
                this.googleMap.getUiSettings().setMapToolbarEnabled(false);

                // Al pulsar un marcador se mantiene el comportamiento por defecto
                this.googleMap.setOnMarkerClickListener(marker -> false);

                // Se añade el marcador de la parada
                this.googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(this.activity.getStop().getLat(), this.activity.getStop().getLng()))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.stop_pin_middle)));

                // Se dibuja la ruta en el mapa
                if (this.routePolyline == null && this.activity.getRoutes() != null && this.activity.getRoutes().size() > 0) {
                    // Only the first route is drawn, from its encoded overview polyline decoded by
                    // PolyUtil into LatLng points; the width is in screen pixels.
                    PolylineOptions polylineOptions = new PolylineOptions();
                    polylineOptions.color(this.getResources().getColor(R.color.map_polyline_color));
                    polylineOptions.width(15f);
                    polylineOptions.addAll(PolyUtil.decode(this.activity.getRoutes().get(0).getOverviewPolyline().getPoints()));
                    routePolyline = googleMap.addPolyline(polylineOptions);
                }

                // Se mueve la ubicación de la cámara hacia la ubicación actual del usuario
                if (this.activity.getCurrentUserLocation() != null) {
                    // In this file the location is stored only after a successful lookup in
                    // checkRoutesAndRender; when the routes were already on the activity it can be
                    // null, and then the map shows without a camera move and the load button
                    // returns.
                    LatLng currentLocation = new LatLng(this.activity.getCurrentUserLocation().getLatitude(),
                            this.activity.getCurrentUserLocation().getLongitude());
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(currentLocation)
                            .zoom(16.0f)
                            .build();
                    this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                } else {
                    Toast.makeText(this.getContext(), R.string.location_required, Toast.LENGTH_LONG).show();
                    this.mLoadMapButton.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // Without permission nothing is drawn, and the button lets the user retry once
            // permission is granted.
            Toast.makeText(this.getContext(), R.string.location_required, Toast.LENGTH_LONG).show();
            this.mLoadMapButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The stop is known non-null here because only checkRoutesAndRender calls this after checking
     * it. On success the routes are stored on the activity first, since loadMap reads them from
     * there. On failure the load button is shown again so the user can retry.
     */
    private void getRoutes(Location location) {
        this.mProgressBar.setVisibility(View.VISIBLE);
        GetDirectionsRequestTask getDirectionsRequestTask = new GetDirectionsRequestTask(location.getLatitude(),
                location.getLongitude(), this.activity.getStop().getLat(), this.activity.getStop().getLng(),
                "es", this.getString(R.string.google_maps_directions_temporary_key));
        getDirectionsRequestTask.setListener(new OnApiRequestTaskCompleted() {
            @Override
            public void onApiRequestTaskSucceed(Object result) {
                // Renderizar instrucciones
                activity.setRoutes((ArrayList<GoogleMapsRoute>) result);
                loadMap();
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onApiRequestTaskFailed(RequestResponse requestResponse) {
                Toast.makeText(getContext(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                mProgressBar.setVisibility(View.GONE);
                // The button offers the next attempt.
                mLoadMapButton.setVisibility(View.VISIBLE);
            }
        });
        getDirectionsRequestTask.execute();
    }

    /**
     * Fetches the stop with the activity's token and id; a non-null result re-enters
     * checkRoutesAndRender, which now takes the stop branch, while a null result ends the chain
     * without another request.
     */
    private void reloadStop() {
        GetStopRequestTask getStopRequestTask = new GetStopRequestTask(this.activity.getAccessToken(),
                this.activity.getStopId());
        getStopRequestTask.setListener(new OnApiRequestTaskCompleted() {
            @Override
            public void onApiRequestTaskSucceed(Object result) {
                activity.setStop((Stop) result);
                if (activity.getStop() != null) {
                    checkRoutesAndRender();
                }
            }

            @Override
            public void onApiRequestTaskFailed(RequestResponse requestResponse) {
                // Se informa al usuario
                Toast.makeText(activity, getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
            }
        });
        getStopRequestTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView gets no lifecycle events on its own; without this forwarding it would not resume
        // drawing after a pause.
        this.mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume so the map stops its work while the fragment is not in front.
        this.mMapView.onPause();
    }

    // The MapView belongs to the view, so it is destroyed with it.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Lets the MapView free cached map data when the system runs low on memory.
        this.mMapView.onLowMemory();
    }
}
