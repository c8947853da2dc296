/*
 * Shows one stop: a header, three toggle buttons that switch a navigation host between arrivals,
 * lines and how-to-get screens, and a favourite button. The stop comes either as a serialized
 * extra or as an id and name whose full record is then fetched, and render fills the header from
 * whichever is loaded. A destination listener and each button click both call
 * refreshToggleButtons, so the checked button follows the shown screen. Each resume fetches the
 * user's saved stops to set the favourite icon. The stop id, location client and routes are
 * exposed through getters.
 */
package com.tormemex.app.android.ui.stops;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.IdRes;
import androidx.core.app.ActivityCompat;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.tormemex.app.android.R;
import com.tormemex.app.android.apirequests.GetStopRequestTask;
import com.tormemex.app.android.apirequests.GetUserStopsRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.models.GoogleMapsRoute;
import com.tormemex.app.android.models.Stop;
import com.tormemex.app.android.models.UserStop;
import com.tormemex.app.android.ui.BaseActivity;

import java.util.ArrayList;

public class StopActivity extends BaseActivity {
    /**
     * These strings are compared with navigation destination labels in refreshToggleButtons, so
     * they must equal the labels of those destinations; StopHowToGetFragment repeats the two
     * instruction labels.
     */
    private final String STOP_ARRIVALS = "fragment_arrivals";
    private final String STOP_LINES = "fragment_lines";
    private final String STOP_INSTRUCTIONS_MAP = "fragment_stop_instructions_map";
    private final String STOP_INSTRUCTIONS_LEGS = "fragment_stop_instructions_legs";

    private TextView mDescription;
    private ToggleButton mArrivalsButton;
    private ToggleButton mLinesButton;
    private ToggleButton mHowToGetButton;
    private ImageButton mFavouriteButton;

    private ArrayList<GoogleMapsRoute> routes;
    private Stop stop;
    /**
     * stopId is set by either launch path and is what the favourite check and dialog use; stopName
     * is only the fallback header text when no Stop object is loaded.
     */
    private Integer stopId;
    private String stopName;

    private Location currentUserLocation;
    private FusedLocationProviderClient fusedLocationClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop);
        init();

        // The up arrow enabled here is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDescription = findViewById(R.id.description);
        mArrivalsButton = findViewById(R.id.arrivalsButton);
        mLinesButton = findViewById(R.id.linesButton);
        mHowToGetButton = findViewById(R.id.howToGetButton);
        mFavouriteButton = findViewById(R.id.favourite_button);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);


        // Fires on every destination change, including back presses, so the toggles also follow
        // navigation the buttons didn't start; a label matching no case leaves them unchanged.
        Navigation.findNavController(this, R.id.nav_host_fragment).addOnDestinationChangedListener((controller, destination, arguments) -> refreshToggleButtons(destination.getLabel().toString()));
        mArrivalsButton.setOnClickListener(view -> {
            // Popping up to and including the stop destination before navigating keeps tab
            // switches from piling up back stack entries.
            NavOptions navOptions = new NavOptions.Builder().setPopUpTo(R.id.stop, true).build();
            Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.stopArrivalsFragment, null, navOptions);
            refreshToggleButtons(STOP_ARRIVALS);
        });

        mLinesButton.setOnClickListener(view -> {
            if (isValidDestination(R.id.scheduleFragment)) {
                NavOptions navOptions = new NavOptions.Builder().setPopUpTo(R.id.stop, true).build();
                Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.stopLinesFragment, null, navOptions);
            }
            // Runs even when isValidDestination skipped the navigation: a click on an already
            // checked ToggleButton unchecks it, and this checks it again.
            refreshToggleButtons(STOP_LINES);
        });

        mHowToGetButton.setOnClickListener(view -> {
            loadStopInstructionsMap();
        });

        mFavouriteButton.setOnClickListener(view -> {
            // The stop is null until the intent extra or the request below supplies it, so the id
            // and the name shown come from stopId and stopName until then.
            StopFavouriteDialogFragment stopFavouriteDialogFragment = new StopFavouriteDialogFragment(realm, getAccessToken(), getCurrentUser().getUuid(), stopId, stop != null ? stop.getDescription() : stopName);
            stopFavouriteDialogFragment.setOnActionPerformedListener (
                    userStop -> {
                        // Only the icon changes here; the button stays enabled until a later
                        // checkStopFavourite run finds the stop and disables it.
                        mFavouriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_favourite_icon_selected));
                    }
            );
            stopFavouriteDialogFragment.show(getSupportFragmentManager(), StopFavouriteDialogFragment.TAG);
        });

        // Two launch paths: a serialized Stop renders at once, while a positive stop_id starts a
        // fetch. If both are given, the id extra overwrites stopId and a fetched stop replaces the
        // passed one. With neither, onCreate never calls render and stopId stays null.
        if (getIntent().getSerializableExtra("stop") != null) {
            stop = (Stop) getIntent().getSerializableExtra("stop");
            if (stop != null)
                stopId = stop.getId();

            render();
        }
        // getIntExtra returns the default 0 when the extra is absent, so only a positive id starts
        // the request.
        if (getIntent().getIntExtra("stop_id", 0) > 0) {
            stopId = getIntent().getIntExtra("stop_id", 0);
            stopName = getIntent().getStringExtra("stop_name");
            GetStopRequestTask getStopRequestTask = new GetStopRequestTask(this.accessToken, stopId);
            getStopRequestTask.setListener(new OnApiRequestTaskCompleted() {
                @Override
                public void onApiRequestTaskSucceed(Object result) {
                    stop = (Stop) result;
                    render();
                }

                @Override
                public void onApiRequestTaskFailed(RequestResponse response) {
                    // On failure stop keeps its earlier value, so render falls back to stopName
                    // unless a serialized stop was also passed.
                    render();
                }
            });
            getStopRequestTask.execute();
        }
    }

    /**
     * Both branches set the same title; only the header text differs, taken from the loaded stop
     * or else from the stop_name extra.
     */
    public void render() {
        if (stop != null) {
            mDescription.setText(stop.getDescription());
            getSupportActionBar().setTitle(getString(R.string.stop));
        } else {
            mDescription.setText(stopName);
            getSupportActionBar().setTitle(getString(R.string.stop));
        }
    }

    public void loadStopInstructionsMap() {
        if (isValidDestination(R.id.mapFragment)) {
            NavOptions navOptions = new NavOptions.Builder().setPopUpTo(R.id.stop, true).build();
            Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.stopInstructionsMap, null, navOptions);
        }
        refreshToggleButtons(STOP_INSTRUCTIONS_MAP);
    }

    public void loadStopInstructionsLegs() {
        if (isValidDestination(R.id.mapFragment)) {
            NavOptions navOptions = new NavOptions.Builder().setPopUpTo(R.id.stop, true).build();
            Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.stopInstructionsLegs, null, navOptions);
        }
        refreshToggleButtons(STOP_INSTRUCTIONS_LEGS);
    }

    private void loadNextArrivals() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to the foreground, so the favourite state is
        // fetched again each time.
        loadNextArrivals();
        checkStopFavourite();
    }

    /**
     * Example: the label fragment_lines checks only the lines button; both instruction labels
     * check how-to-get, since the map and legs screens share that tab.
     */
    private void refreshToggleButtons(String label) {
        switch (label) {
            case STOP_ARRIVALS:
                mArrivalsButton.setChecked(true);
                mLinesButton.setChecked(false);
                mHowToGetButton.setChecked(false);
                break;
            case STOP_LINES:
                mArrivalsButton.setChecked(false);
                mLinesButton.setChecked(true);
                mHowToGetButton.setChecked(false);
                break;
            case STOP_INSTRUCTIONS_LEGS:
            case STOP_INSTRUCTIONS_MAP:
                mArrivalsButton.setChecked(false);
                mLinesButton.setChecked(false);
                mHowToGetButton.setChecked(true);
                break;
        }
    }

    /**
     * True when the given id differs from the currently shown destination, so callers can skip
     * navigating to the screen already shown.
     */
    private boolean isValidDestination(@IdRes int destination) {
        return destination != Navigation.findNavController(this, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow arrives as android.R.id.home; any other item returns false so normal
            // menu handling continues.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true only when both location permissions are granted; otherwise it asks for both
     * with request code 1 and returns false, and the answer arrives later through the activity's
     * permission result callback.
     */
    public boolean checkPermissions() {
        String[] permissionsToCheck = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

        if (!hasPermissions(this, permissionsToCheck)) {
            ActivityCompat.requestPermissions(this, permissionsToCheck, 1);
            return false;
        } else
            return true;
    }

    /**
     * Stops at the first permission not granted. Example: fine granted and coarse denied returns
     * false on the second pass; a null context, a null array or an empty array returns true.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public ArrayList<GoogleMapsRoute> getRoutes() {
        return routes;
    }

    public void setRoutes(ArrayList<GoogleMapsRoute> routes) {
        this.routes = routes;
    }

    public FusedLocationProviderClient getFusedLocationClient() {
        return fusedLocationClient;
    }

    public Location getCurrentUserLocation() {
        return currentUserLocation;
    }

    public void setCurrentUserLocation(Location currentUserLocation) {
        this.currentUserLocation = currentUserLocation;
    }

    public Integer getStopId() {
        return stopId;
    }

    private void checkStopFavourite() {
        GetUserStopsRequestTask getUserStopsRequestTask = new GetUserStopsRequestTask(getAccessToken(), getCurrentUser().getUuid());
        getUserStopsRequestTask.setListener(new OnApiRequestTaskCompleted() {
            @Override
            public void onApiRequestTaskSucceed(Object result) {
                ArrayList<UserStop> stops = (ArrayList<UserStop>) result;
                boolean isFavourite = false;
                // Example: stopId 42 and saved stops with ids 7 and 42 match on the second, which
                // sets the selected icon and disables the button so the stop can't be added again;
                // no match shows the default icon.
                for (UserStop userStop : stops) {
                    // Subtracting unboxes both Integers, so the ids are compared by value; == on
                    // two Integer objects would compare references. stopId is set by both launch
                    // paths, while the stop itself may not be loaded yet.
                    if ((userStop.getId() - StopActivity.this.stopId) == 0) {
                        mFavouriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_favourite_icon_selected));
                        mFavouriteButton.setEnabled(false);
                        mFavouriteButton.setClickable(false);
                        isFavourite = true;
                        break;
                    }
                }
                if (!isFavourite) {
                    mFavouriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_favourite_icon_default));
                }

                // The button is made visible only here, after a successful lookup, so a failed
                // request leaves its visibility as the layout set it.
                mFavouriteButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onApiRequestTaskFailed(RequestResponse response) {
                Log.e(StopActivity.class.getSimpleName(), "Stop Favourites ERROR");
            }
        });
        getUserStopsRequestTask.execute();
    }
}
