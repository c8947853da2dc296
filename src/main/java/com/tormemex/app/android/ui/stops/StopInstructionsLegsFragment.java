/*
 * Shows walking or driving directions from the user's last known location to the stop held by the
 * host StopActivity, as a time and distance summary, an optional warning and a list of steps. The
 * fragment keeps no data of its own: the stop, the access token and the fetched routes live on the
 * activity, so routes stored there by either instruction fragment are reused without a new
 * request. checkRoutesAndRender runs when the view is created and on each press of the load
 * button; it loads the stop if missing, then the location, then the routes, and ends in
 * renderRoutes.
 */
package com.tormemex.app.android.ui.stops;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.app.android.R;
import com.tormemex.app.android.adapters.MapStepsAdapter;
import com.tormemex.app.android.apirequests.GetDirectionsRequestTask;
import com.tormemex.app.android.apirequests.GetStopRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.models.GoogleMapsRoute;
import com.tormemex.app.android.models.GoogleMapsStep;
import com.tormemex.app.android.models.Stop;

import java.util.ArrayList;
import java.util.List;

public class StopInstructionsLegsFragment extends Fragment {
    /**
     * Language code passed to each directions request this fragment makes.
     */
    private static final String DEFAULT_LANGUAGE = "es";

    /**
     * Host activity, set in onCreate; every other method reads the stop, routes, token and
     * location client through it.
     */
    private StopActivity activity;
    private RecyclerView mRecyclerView;
    private Button mMapButton;
    private Button mLoadInstructionsButton;
    private ProgressBar mProgressBar;

    private TextView mRouteTime;
    private TextView mRouteDistance;
    private TextView mWarnings;

    public StopInstructionsLegsFragment() {
        // Required empty public constructor
    }
    
    public static StopInstructionsLegsFragment newInstance(String accessToken, String stopId) {
        StopInstructionsLegsFragment fragment = new StopInstructionsLegsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws ClassCastException if the host is not a StopActivity, and every later method
        // dereferences this field.
        this.activity = (StopActivity) this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_stop_instructions_legs, container, false);

        this.mRecyclerView = view.findViewById(R.id.instructions);
        this.mMapButton = view.findViewById(R.id.show_map);
        this.mLoadInstructionsButton = view.findViewById(R.id.load_instructions_button);
        this.mProgressBar = view.findViewById(R.id.progress_bar);

        this.mRouteTime = view.findViewById(R.id.route_time);
        this.mRouteDistance = view.findViewById(R.id.route_distance);
        this.mWarnings = view.findViewById(R.id.warning);

        // Navigation is left to the activity; the map fragment reads the same routes from it.
        this.mMapButton.setOnClickListener(v -> this.activity.loadStopInstructionsMap());

        // The button is only made visible after a branch that ended without a result, so pressing
        // it reruns the whole check from the stop onward.
        this.mLoadInstructionsButton.setOnClickListener(v -> this.checkRoutesAndRender());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs on each view creation, so coming back to this fragment renders at once from the
        // activity's routes when they are already stored.
        this.checkRoutesAndRender();
    }

    /**
     * Picks the next step from what the activity holds: no stop means reload it, and the reload
     * calls back here on success; a stop with routes renders at once; a stop without routes needs
     * permission and a last known location before the directions request. The button is hidden
     * first and shown again on each branch that stops without routes.
     */
    private void checkRoutesAndRender() {
        if (this.activity.getStop() != null) {
            this.mLoadInstructionsButton.setVisibility(View.GONE);
            if (this.activity.getRoutes() != null) {
                this.renderRoutes();
            } else {
                if (this.activity.checkPermissions()) {
                    // getLastLocation can succeed with a null location when no fix is cached, so
                    // the null case is handled inside the success listener, which is tied to the
                    // activity's lifecycle.
                    this.activity.getFusedLocationClient().getLastLocation()
                            .addOnSuccessListener(this.activity, (location) -> {
                                if (location != null) {
                                    this.getRoutes(location);
                                } else {
                                    Toast.makeText(this.getContext(), this.getString(R.string.location_required),
                                            Toast.LENGTH_SHORT).show();
                                    this.mLoadInstructionsButton.setVisibility(View.VISIBLE);
                                }
                            });
                } else {
                    Toast.makeText(this.getContext(), R.string.location_required, Toast.LENGTH_LONG).show();
                    this.mLoadInstructionsButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            this.reloadStop();
        }
    }

    /**
     * Only called after checkRoutesAndRender has seen a non-null stop, so the stop coordinates can
     * be read directly. The routes are stored on the activity before rendering because
     * renderRoutes reads them from there.
     */
    private void getRoutes(Location location) {
        this.mProgressBar.setVisibility(View.VISIBLE);
        GetDirectionsRequestTask getDirectionsRequestTask = new GetDirectionsRequestTask(location.getLatitude(),
                location.getLongitude(), this.activity.getStop().getLat(), this.activity.getStop().getLng(),
                DEFAULT_LANGUAGE, this.getString(R.string.google_maps_directions_temporary_key));
        getDirectionsRequestTask.setListener(new OnApiRequestTaskCompleted() {
            @Override
            public void onApiRequestTaskSucceed(Object result) {
                // Renderizar instrucciones
                activity.setRoutes((ArrayList<GoogleMapsRoute>) result);
                renderRoutes();
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onApiRequestTaskFailed(RequestResponse requestResponse) {
                Toast.makeText(getContext(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                mProgressBar.setVisibility(View.GONE);
                // The button offers the next attempt.
                mLoadInstructionsButton.setVisibility(View.VISIBLE);
            }
        });
        getDirectionsRequestTask.execute();
    }

    private void renderRoutes() {
        // Only the first leg of the first route is summarised; the size checks stop an empty route
        // list or a route without legs from throwing, and then the summary text is left as it was.
        if (this.activity.getRoutes().size() > 0 && this.activity.getRoutes().get(0).getLegs().size() > 0) {
            this.mRouteTime.setText(this.activity.getRoutes().get(0).getLegs().get(0).getDuration().getText());
            this.mRouteDistance.setText(this.activity.getRoutes().get(0).getLegs().get(0).getDistance().getText());
        }

        // Only the first warning is shown; the field is hidden again when there is none, so an old
        // warning does not stay on screen.
        if (this.activity.getRoutes().size() > 0 && this.activity.getRoutes().get(0).getWarnings().size() > 0) {
            this.mWarnings.setText(this.activity.getRoutes().get(0).getWarnings().get(0));
            this.mWarnings.setVisibility(View.VISIBLE);
        } else {
            this.mWarnings.setVisibility(View.GONE);
        }

        // The step list is framed by two address-only entries: a leg with 5 steps gives 7 rows,
        // start address, the 5 steps, then end address. With no route or leg the list stays empty
        // and the screen shows no rows.
        ArrayList<GoogleMapsStep> steps = new ArrayList<>();
        if (this.activity.getRoutes().size() > 0 && this.activity.getRoutes().get(0).getLegs().size() > 0) {
            steps.add(new GoogleMapsStep(this.activity.getRoutes().get(0).getLegs().get(0).getStartAddress()));
            steps.addAll(this.activity.getRoutes().get(0).getLegs().get(0).getSteps());
            steps.add(new GoogleMapsStep(this.activity.getRoutes().get(0).getLegs().get(0).getEndAddress()));
        }

        // A new adapter and layout manager are set on each call, so rendering again replaces the
        // whole list.
        MapStepsAdapter adapter = new MapStepsAdapter(this.activity, steps);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL,
                false);
        this.mRecyclerView.setLayoutManager(layoutManager);
        this.mRecyclerView.setAdapter(adapter);
    }

    /**
     * Fetches the stop with the activity's token and id. A non-null result re-enters
     * checkRoutesAndRender, which now takes the stop branch; a null result ends the chain, so this
     * cannot loop.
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
}
