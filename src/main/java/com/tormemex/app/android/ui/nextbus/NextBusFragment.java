/*
 * Shows bus stops on a Google map around the user and lets the user open the lines of one stop.
 * Once permissions pass, the last known location centres the map, or fixed default coordinates do
 * when there is none. Each time the camera settles, loadStops moves a circle of RADIUS metres to
 * the centre and adds markers for the stops returned in that area. Selecting a stop, by tapping
 * its marker or searching its number, highlights it and calls showStopInfo, which fills a panel
 * with that stop's lines. markers and stopsOnMap together keep one marker per stop, and the
 * MapView receives the fragment's lifecycle calls.
 */
package com.tormemex.app.android.ui.nextbus;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.google.android.gms.tasks.OnSuccessListener;
import com.tormemex.app.android.R;
import com.tormemex.app.android.adapters.StopLinesAdapter;
import com.tormemex.app.android.apirequests.GetStopLinesRequestTask;
import com.tormemex.app.android.apirequests.GetStopRequestTask;
import com.tormemex.app.android.apirequests.GetStopsRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.models.Itinerary;
import com.tormemex.app.android.models.Stop;
import com.tormemex.app.android.models.StopMarker;
import com.tormemex.app.android.ui.MainActivity;
import com.tormemex.app.android.ui.lines.LineActivity;
import com.tormemex.app.android.ui.stops.StopActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NextBusFragment extends Fragment {
    /**
     * Centre used when no device location has been obtained.
     */
    static final double DEFAULT_LAT = 28.4592047;
    static final double DEFAULT_LNG = -16.2534887;
    /**
     * Metres. It is drawn as the circle's radius and sent as the search radius of the stops
     * request, so the circle shows the area that was searched.
     */
    static final int RADIUS = 300;

    private MapView mMapView;
    private GoogleMap googleMap;
    private Button mLoadMapButton;
    private ProgressBar mProgressBar;
    private ConstraintLayout mStopInfo;
    private TextView mStopInfoName;
    private ImageButton mStopInfoClose;
    private ImageButton mMyLocationButton;
    private RecyclerView mStopInfoLines;
    private Button mStopInfoShowStop;
    private EditText mSearchStop;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Last non-null fix; a later null fix keeps the older value.
     */
    private Location currentUserLocation;
    private Itinerary itinerary;
    /**
     * One circle reused across camera moves. It is set back to null when a different GoogleMap
     * instance arrives.
     */
    private Circle circle;
    /**
     * Keyed by Marker.getId(), giving the StopMarker that a tapped marker belongs to.
     */
    private Map<String, StopMarker> markers;
    /**
     * Maps a stop id to its marker id. A present key means the stop already has a marker, which
     * keeps loadStops and searchStop from adding a second one.
     */
    private Map<Integer, String> stopsOnMap;
    private StopLinesAdapter stopLinesAdapter;
    private MainActivity activity;
    /**
     * The stop currently highlighted. Its icon is reset to the normal pin before another stop is
     * highlighted.
     */
    private StopMarker lastStopMarker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_next_bus, container, false);

        mMapView = rootView.findViewById(R.id.map);
        // MapView needs its lifecycle forwarded by hand: onCreate with the saved state here, then
        // onResume so it starts drawing. The lifecycle overrides at the end of the class continue
        // this.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        mLoadMapButton = rootView.findViewById(R.id.load_map_button);
        // Retry path; the button becomes visible whenever permissions are missing.
        mLoadMapButton.setOnClickListener((view) -> getCurrentLocationAndLoadMap());

        activity = (MainActivity) getActivity();
        mStopInfo = rootView.findViewById(R.id.stop_info);
        mStopInfoName = rootView.findViewById(R.id.stop_name);
        mStopInfoClose = rootView.findViewById(R.id.close_button);
        mStopInfoLines = rootView.findViewById(R.id.stop_lines);
        mStopInfoShowStop = rootView.findViewById(R.id.view_stop_button);
        mProgressBar = rootView.findViewById(R.id.progress_bar);
        mSearchStop = rootView.findViewById(R.id.search_stop);
        mMyLocationButton = rootView.findViewById(R.id.my_location_button);

        // Only the search action is handled. Non-empty text is parsed as a stop number and looked
        // up, and true marks the action as consumed; any other action returns false and keeps its
        // default handling.
        mSearchStop.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String inputText = mSearchStop.getText().toString();
                if (!inputText.isEmpty()) {
                    searchStop(Integer.parseInt(inputText));
                }
                return true;
            }
            return false;
        });

        // Restores the normal pin on the highlighted marker and hides the panel.
        mStopInfoClose.setOnClickListener((view) -> {
            if (lastStopMarker != null) {
                lastStopMarker.getMarker().setIcon(
                        BitmapDescriptorFactory.fromResource(R.drawable.stop_pin_middle));
            }

            mStopInfo.setVisibility(View.GONE);
        });

        mMyLocationButton.setOnClickListener((view) -> getCurrentLocationAndMoveCamera());

        // Bound to the host activity, which also decides permissions through checkPermissions.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any exception here is printed and ignored, and map loading goes on.
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The first load attempt starts as soon as the view exists.
        getCurrentLocationAndLoadMap();
    }

    /**
     * Hides the retry button while trying. With permissions it waits for the last known location
     * and then loads the map; without them it shows the button again. A null fix still loads the
     * map, which then uses the previous location or the default centre.
     */
    private void getCurrentLocationAndLoadMap() {
        mLoadMapButton.setVisibility(View.GONE);

        if (activity.checkPermissions()) {
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                currentUserLocation = location;
                            }

                            tryLoadMap();
                        }
                    });
        } else {
            mLoadMapButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Falls back to the stored fix when the new one is null, and leaves the camera where it is
     * when there is no fix at all. Moving the camera fires the idle listener, so stops near the
     * user get loaded.
     */
    private void getCurrentLocationAndMoveCamera() {
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(activity, (location) -> {
                    // Got last known location. In some rare situations this can be null.
                    if (location != null) {
                        currentUserLocation = location;
                    }

                    if (currentUserLocation != null) {
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(new LatLng(
                                        currentUserLocation.getLatitude(),
                                        currentUserLocation.getLongitude()
                                ))
                                .zoom(16)
                                .build();

                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                });
    }

    /**
     * Looks a stop up by number on the server. Once the map is ready, it adds the stop's marker if
     * missing, flies to it at zoom 16 and selects it the same way a marker tap does. The camera
     * move also fires the idle listener, which loads the stops around the found one.
     */
    private void searchStop(Integer id) {
        // Hide previous selected stop
        mStopInfo.setVisibility(View.GONE);

        GetStopRequestTask getStopRequestTask = new GetStopRequestTask(activity.getAccessToken(), id);
        getStopRequestTask.setListener(new OnApiRequestTaskCompleted() {
            @Override
            public void onApiRequestTaskSucceed(Object result) {
                // Skip if the fragment is no longer attached to its activity
                if (!isAdded() || getActivity() == null) return;

                Stop stop = (Stop) result;
                Marker stopMarker;

                // Without a map the stop cannot be shown, so loading is retried and an error toast
                // appears.
                if (googleMap == null) {
                    tryLoadMap();
                    Toast.makeText(getContext(), R.string.error_search_stop, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // If map is initialized, move to stop location and show stop info

                    if (stopsOnMap == null) stopsOnMap = new HashMap<>();

                    // markers is non-null here, because the map callback that sets googleMap also
                    // creates it.
                    if (stopsOnMap.get(stop.getId()) == null) {
                        stopMarker = googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(stop.getLat(), stop.getLng()))
                                .icon(BitmapDescriptorFactory
                                        .fromResource(R.drawable.stop_pin_middle)));

                        markers.put(stopMarker.getId(), new StopMarker(stop, stopMarker));
                        stopsOnMap.put(stop.getId(), stopMarker.getId());
                    }

                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(stop.getLat(), stop.getLng()))
                            .zoom(16)
                            .build();

                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    // Two-step lookup: stop id to marker id, then marker id to StopMarker. For a
                    // stop already on the map this returns the StopMarker stored earlier, so the
                    // panel shows that earlier Stop object.
                    StopMarker selectedStopMarker =  markers.get(stopsOnMap.get(stop.getId()));
                    // The previous selection goes back to the normal pin before the new one is
                    // highlighted.
                    if (lastStopMarker != null)
                        lastStopMarker.getMarker().setIcon(BitmapDescriptorFactory
                                .fromResource(R.drawable.stop_pin_middle));
                    selectedStopMarker.getMarker().setIcon(
                            BitmapDescriptorFactory
                                    .fromResource(R.drawable.stop_pin_middle_selected));
                    lastStopMarker = selectedStopMarker;
                    showStopInfo(selectedStopMarker.getStop());
                }
            }

            @Override
            public void onApiRequestTaskFailed(RequestResponse response) {
                // Skip if the fragment is no longer attached to its activity
                if (!isAdded() || getActivity() == null) return;

                // Every failure, not only a missing stop, is reported as stop not found with the
                // typed number. Locale.ENGLISH fixes the formatting.
                Toast.makeText(
                                getContext(),
                                String.format(Locale.ENGLISH, getString(R.string.stop_not_found), id),
                                Toast.LENGTH_LONG)
                        .show();
            }
        });
        getStopRequestTask.execute();
    }

    /**
     * Requires permissions, since it turns on the my-location layer; without them the retry button
     * is shown. getMapAsync delivers the map later. Its callback resets both lookup maps, installs
     * the idle and marker listeners, and animates to the user's fix or the default centre at zoom
     * 16.
     */
    private void tryLoadMap() {
        if (activity.checkPermissions()) {
            mLoadMapButton.setVisibility(View.GONE);

            mMapView.getMapAsync(googleMap -> {
                // A circle drawn on an earlier view's map is not on this one.
                if (googleMap != this.googleMap) circle = null;
                this.googleMap = googleMap;
                markers = new HashMap<>();
                stopsOnMap = new HashMap<>();

                this.googleMap.setMyLocationEnabled(true);
                this.googleMap.getUiSettings().setMapToolbarEnabled(false);

                // Fires after every camera movement ends, including the first animation, so stops
                // are fetched for whatever area is centred.
                this.googleMap.setOnCameraIdleListener(() -> loadStops(
                        this.googleMap.getCameraPosition().target.latitude,
                        this.googleMap.getCameraPosition().target.longitude
                ));

                this.googleMap.setOnMarkerClickListener((Marker marker) -> {
                    // Finds the stop for the tapped marker by its marker id.
                    StopMarker selectedStopMarker =  markers.get(marker.getId());

                    if (lastStopMarker != null) {
                        lastStopMarker.getMarker().setIcon(
                                BitmapDescriptorFactory.fromResource(R.drawable.stop_pin_middle));
                        lastStopMarker.getMarker().setZIndex(0);
                    }
                    // Z-index 1 draws the selected marker above its neighbours; the previous one
                    // dropped back to 0 first, so a second tap on it keeps it on top.
                    marker.setZIndex(1);

                    selectedStopMarker.getMarker().setIcon(
                            BitmapDescriptorFactory.fromResource(R.drawable.stop_pin_middle_selected));

                    lastStopMarker = selectedStopMarker;

                    showStopInfo(selectedStopMarker.getStop());

                    // Return true to hide default google info window
                    return false;
                });

                if (currentUserLocation != null) {
                    LatLng currentPosition = new LatLng(
                            currentUserLocation.getLatitude(),
                            currentUserLocation.getLongitude());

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

    /**
     * Draws the circle once and afterwards only moves it, then asks the server for stops within
     * RADIUS of the point. Markers are only ever added: panning from area A to area B keeps A's
     * markers. A stop returned for both areas still gets one marker, because stopsOnMap already
     * holds it.
     */
    private void loadStops(double latitude, double longitude) {
        if (circle == null) {
            CircleOptions options = new CircleOptions()
                    .center(new LatLng(latitude, longitude))
                    .radius(RADIUS)
                    .strokeColor(getResources().getColor(R.color.map_circle_stroke_color))
                    .strokeWidth(1f)
                    .fillColor(getResources().getColor(R.color.map_circle_fill_color));

            circle = googleMap.addCircle(options);
        } else {
            circle.setCenter(new LatLng(latitude, longitude));
        }

        GetStopsRequestTask getStopsTask =
                new GetStopsRequestTask(activity.getAccessToken(), latitude, longitude, RADIUS);

        getStopsTask.setListener(new OnApiRequestTaskCompleted() {
            @SuppressWarnings("unchecked")
            @Override
            public void onApiRequestTaskSucceed(Object result) {
                // Skip if the fragment is no longer attached to its activity
                if (!isAdded() || getActivity() == null) return;

                ArrayList<Stop> stops = (ArrayList<Stop>) result;
                Stop stop;
                Marker stopMarker;

                for (int i = 0; i < stops.size(); i++) {
                    stop = stops.get(i);

                    if (stopsOnMap.get(stop.getId()) == null) {
                        stopMarker = googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(stop.getLat(), stop.getLng()))
                                .icon(BitmapDescriptorFactory
                                        .fromResource(R.drawable.stop_pin_middle)));
                        markers.put(stopMarker.getId(), new StopMarker(stop, stopMarker));
                        stopsOnMap.put(stop.getId(), stopMarker.getId());
                    }
                }
            }

            @Override
            public void onApiRequestTaskFailed(RequestResponse response) {
                // Skip if the fragment is no longer attached to its activity
                if (!isAdded() || getActivity() == null) return;

                // HTTP 500 gets its own message, and every other failure is shown as a connection
                // error.
                if (response.getCode() == 500) {
                    Toast.makeText(getContext(), getString(R.string.internal_server_error),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), getString(R.string.connection_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        getStopsTask.execute();
    }

    /**
     * Opens the panel at once with the stop's name and number, then loads the stop's lines in the
     * background. The progress bar shows until the reply or the failure arrives.
     */
    private void showStopInfo(Stop stop) {
        mProgressBar.setVisibility(View.VISIBLE);
        mStopInfoName.setText(String.format(getString(R.string.stop_name_large), stop.getName(), stop.getId()));
        mStopInfo.setVisibility(View.VISIBLE);

        // Empties the previous stop's list so its lines are not shown while the new request runs.
        if (stopLinesAdapter != null) {
            stopLinesAdapter.setLines(new ArrayList<>());
            stopLinesAdapter.notifyDataSetChanged();
        }

        // Replaced on each call, so the button opens the stop last passed here. The stop is sent
        // whole under the "stop" extra.
        mStopInfoShowStop.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), StopActivity.class);
            intent.putExtra("stop", stop);
            startActivity(intent);
        });

        GetStopLinesRequestTask getStopLinesRequestTask = new GetStopLinesRequestTask(stop.getId(), getContext());
        getStopLinesRequestTask.setListener(new OnApiRequestTaskCompleted() {
            @SuppressWarnings("unchecked")
            @Override
            public void onApiRequestTaskSucceed(Object result) {
                // Skip if the fragment is no longer attached to its activity
                if (!isAdded() || getActivity() == null) return;
                // A late reply for a stop selected before is dropped.
                if (lastStopMarker == null || lastStopMarker.getStop() != stop) return;

                ArrayList lines = (ArrayList) result;
                // A new horizontal adapter is built for each reply, and tapping a line opens
                // LineActivity with its id.
                stopLinesAdapter = new StopLinesAdapter(lines);
                stopLinesAdapter.setOnActionPerformed((lineId) -> {
                    Intent intent = new Intent(activity, LineActivity.class);
                    intent.putExtra("line_id", lineId);
                    startActivity(intent);
                });
                mStopInfoLines.setLayoutManager(new LinearLayoutManager(activity,
                        LinearLayoutManager.HORIZONTAL, false));
                mStopInfoLines.setAdapter(stopLinesAdapter);

                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onApiRequestTaskFailed(RequestResponse response) {
                // Skip if the fragment is no longer attached to its activity
                if (!isAdded() || getActivity() == null) return;

                // After a failure the panel stays open with no lines listed.
                mProgressBar.setVisibility(View.GONE);
            }
        });
        getStopLinesRequestTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded only once the MapView has been created.
        if (mMapView != null) mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) mMapView.onPause();
    }

    // The MapView belongs to the view, so it is destroyed with it.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mMapView != null) mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) mMapView.onLowMemory();
    }
}
