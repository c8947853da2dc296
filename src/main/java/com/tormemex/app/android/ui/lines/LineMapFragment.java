/*
 * Draws the current way of the activity's line as markers on a Google map. Tapping a marker opens
 * a panel with the stop's name and the lines serving it, fetched from the API. The map is set up
 * only after the activity's permission check passes; until then a button offers to retry. Markers
 * are indexed by marker id to an ItineraryStopMarker holding the stop and a type, 2 for the ends
 * and 1 for middle stops. The last tapped one is remembered so its icon can be restored on the
 * next tap or when the panel closes. The fragment forwards its resume, pause, view-destroy and
 * low-memory calls to the MapView.
 */
package com.tormemex.app.android.ui.lines;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tormemex.app.android.R;
import com.tormemex.app.android.adapters.StopLinesAdapter;
import com.tormemex.app.android.apirequests.GetStopLinesRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.models.Itinerary;
import com.tormemex.app.android.models.ItineraryStop;
import com.tormemex.app.android.models.ItineraryStopMarker;
import com.tormemex.app.android.ui.stops.StopActivity;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LineMapFragment extends Fragment {

    private MapView mMapView;
    private Button loadMapButton;
    private GoogleMap googleMap;
    /**
     * Rebuilt each time the map is ready, keyed by Marker.getId() so the click listener can find
     * the stop behind a tapped marker.
     */
    private Map<String, ItineraryStopMarker> markers;
    /**
     * Null until the first tap; read by the close button, the marker listener and the stop-lines
     * reply to restore icons and match replies.
     */
    private ItineraryStopMarker lastItineraryStopMarker;
    private Itinerary itinerary;
    private LineActivity activity;
    private StopLinesAdapter stopLinesAdapter;

    private ConstraintLayout mStopInfo;
    private TextView mStopInfoName;
    private ImageButton mStopInfoClose;
    private Button mStopInfoShowStop;
    private RecyclerView mStopInfoLines;
    private ProgressBar mProgressBar;

    public LineMapFragment() {}

    public static LineMapFragment newInstance(String param1, String param2) {
        LineMapFragment fragment = new LineMapFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_line_map, container, false);
        mMapView = view.findViewById(R.id.map);
        // The MapView needs its lifecycle calls forwarded: onCreate gets the saved state, and it
        // is resumed at once rather than waiting for the fragment's own onResume.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();
        loadMapButton = view.findViewById(R.id.load_map_button);
        loadMapButton.setOnClickListener(v -> tryLoadMap());
        activity = (LineActivity) getActivity();

        mStopInfo = view.findViewById(R.id.stop_info);
        mStopInfoName = view.findViewById(R.id.stop_name);
        mStopInfoClose = view.findViewById(R.id.close_button);
        mStopInfoLines = view.findViewById(R.id.stop_lines);
        mStopInfoShowStop = view.findViewById(R.id.view_stop_button);
        mProgressBar = view.findViewById(R.id.progress_bar);

        // Closing restores the normal icon of the selected marker (type 1 gets the middle pin,
        // anything else the end pin) and hides the panel.
        mStopInfoClose.setOnClickListener(v -> {
            if (lastItineraryStopMarker != null) {
                if (lastItineraryStopMarker.getType() == 1) {
                    lastItineraryStopMarker.getMarker().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.stop_pin_middle));
                } else {
                    lastItineraryStopMarker.getMarker().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.stop_pin_last));
                }
            }
            mStopInfo.setVisibility(View.GONE);
        });

        // Read once here; tryLoadMap reads it again if it was not found at this point.
        itinerary = activity.getRealm()
                .where(Itinerary.class)
                .equalTo("id", activity.getLine().getId())
                .findFirst();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // An initialization failure is only logged, and tryLoadMap still runs.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        tryLoadMap();
    }

    /**
     * Sets up the map when activity.checkPermissions() passes, hiding the retry button; otherwise
     * shows the button so a later tap can try again.
     */
    private void tryLoadMap() {
        if (activity.checkPermissions()) {
            loadMapButton.setVisibility(View.GONE);
            mMapView.getMapAsync(map -> {
                googleMap = map;
                markers = new HashMap<>();
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.setOnMarkerClickListener(marker -> {
                    // A tap first restores the previous selection's icon, then gives the tapped
                    // marker its selected look: middle stops get the selected middle pin, end
                    // stops the first-stop pin.
                    ItineraryStopMarker itineraryStopMarker = markers.get(marker.getId());
                    if (lastItineraryStopMarker != null) {
                        if (lastItineraryStopMarker.getType() == 1) {
                            lastItineraryStopMarker.getMarker().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.stop_pin_middle));
                        } else {
                            lastItineraryStopMarker.getMarker().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.stop_pin_last));
                        }
                    }
                    if (itineraryStopMarker.getType() == 1) {
                        itineraryStopMarker.getMarker().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.stop_pin_middle_selected));
                    } else {
                        itineraryStopMarker.getMarker().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.stop_pin_first));
                    }
                    lastItineraryStopMarker = itineraryStopMarker;

                    showStopInfo(itineraryStopMarker.getStop());

                    // Returning false keeps the map's default marker behaviour of moving the
                    // camera to the marker and opening any info window.
                    return false;
                });

                if (itinerary == null) {
                    itinerary = activity.getRealm()
                            .where(Itinerary.class)
                            .equalTo("id", activity.getLine().getId())
                            .findFirst();
                }
                if (itinerary != null) {
                    // Only the current way's stops are drawn, in the order the query returns them,
                    // without sorting by wayOrder. Ends are chosen by index: with 5 stops, indices
                    // 0 and 4 get end pins as type 2, and 1 to 3 get middle pins as type 1.
                    RealmResults<ItineraryStop> stops = itinerary.getStops().where().equalTo("wayId", activity.getCurrentWayId()).findAll();
                    for (int i = 0; i < stops.size(); i++) {
                        ItineraryStop stop = stops.get(i);
                        if (i == 0 || i == stops.size() - 1) {
                            Marker marker = googleMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(stop.getLat(), stop.getLng()))
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.stop_pin_last)));
                            markers.put(marker.getId(), new ItineraryStopMarker(stop, marker, 2));
                        } else {
                            Marker marker = googleMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(stop.getLat(), stop.getLng()))
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.stop_pin_middle)));
                            markers.put(marker.getId(), new ItineraryStopMarker(stop, marker, 1));
                        }
                    }
                    // The camera moves to the first stop at zoom 12; with no stops it stays where
                    // it is.
                    if (stops.size() > 0) {
                        ItineraryStop stop = stops.get(0);
                        LatLng position = new LatLng(stop.getLat(), stop.getLng());
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(position)
                                .zoom(12)
                                .build();
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                } else {
                    // Shown when the itinerary is still not stored once the map is ready; the map
                    // stays empty.
                    Toast.makeText(getContext(), R.string.error_line, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            loadMapButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the panel for a stop at once with a progress bar, clears the previous stop's lines and
     * points the show-stop button at this stop, then requests the stop's lines and fills a
     * horizontal list with them.
     */
    private void showStopInfo(ItineraryStop stop) {
        mProgressBar.setVisibility(View.VISIBLE);
        // The format string receives the stop name first and the stop id second.
        mStopInfoName.setText(String.format(getString(R.string.stop_name_large), stop.getName(), stop.getId()));
        mStopInfo.setVisibility(View.VISIBLE);
        if (stopLinesAdapter != null) {
            stopLinesAdapter.setLines(new ArrayList<>());
            stopLinesAdapter.notifyDataSetChanged();
        }
        mStopInfoShowStop.setOnClickListener(v -> {
            Intent intent = new Intent(activity, StopActivity.class);
            intent.putExtra("stop_id", stop.getId());
            startActivity(intent);
        });
        GetStopLinesRequestTask requestTask = new GetStopLinesRequestTask(stop.getId(), getContext());
        requestTask.setListener(new OnApiRequestTaskCompleted() {
            // Replies are matched to taps by object identity, so only the ItineraryStop from the
            // latest tap passes; a dropped reply leaves the progress bar to the newer request.
            @Override
            public void onApiRequestTaskSucceed(Object response) {
                // A late reply for a stop tapped before is dropped.
                if (lastItineraryStopMarker == null || lastItineraryStopMarker.getStop() != stop) return;
                ArrayList lines = (ArrayList) response;

                // A new adapter per reply; tapping a line opens another LineActivity with that
                // line's id.
                stopLinesAdapter = new StopLinesAdapter(lines);
                stopLinesAdapter.setOnActionPerformed(lineId -> {
                    Intent intent = new Intent(activity, LineActivity.class);
                    intent.putExtra("line_id", lineId);
                    startActivity(intent);
                });
                mStopInfoLines.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
                mStopInfoLines.setAdapter(stopLinesAdapter);
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onApiRequestTaskFailed(RequestResponse requestResponse) {
                // On failure the panel stays open, with no lines listed for this stop.
                mProgressBar.setVisibility(View.GONE);
            }
        });
        requestTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mMapView is null until onCreateView has run, so each forwarded call checks it first.
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    // The MapView belongs to the view, so it is destroyed with it.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }
}
