/*
 * Holds the map and legs toggle pair inside the how-to-get screen of StopActivity's navigation
 * host and keeps the pair matched to the shown destination. The map button always navigates after
 * popping the instructions graph, while the legs button navigates only when the legs screen isn't
 * already showing. A destination listener is added when the view is made and removed when it is
 * destroyed, and it re-checks the pair on each navigation, including back presses.
 */
package com.tormemex.app.android.ui.stops;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.app.android.R;

public class StopHowToGetFragment extends Fragment {
    private StopActivity activity;
    private RecyclerView mRecyclerView;
    private ToggleButton mMapButton;
    private ToggleButton mLegsButton;
    private NavController navController;
    private NavController.OnDestinationChangedListener destinationListener;
    /**
     * Same strings as StopActivity's instruction labels, so both toggle sets react to the same
     * destinations.
     */
    private static final String INSTRUCTIONS_MAP = "fragment_stop_instructions_map";
    private static final String INSTRUCTIONS_LEGS = "fragment_stop_instructions_legs";

    public StopHowToGetFragment() {
    }

    public static StopHowToGetFragment newInstance(String param1, String param2) {
        StopHowToGetFragment fragment = new StopHowToGetFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (StopActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_stop_how_to_get, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.itinerary_stops);
        mMapButton = view.findViewById(R.id.show_map);
        mLegsButton = view.findViewById(R.id.show_indications);

        // Labels from destinations other than the two instruction tags match neither case, so the
        // pair keeps its state. The listener is removed with this view.
        navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
        destinationListener = (controller, destination, arguments) -> refreshToggleButtons(destination.getLabel().toString());
        navController.addOnDestinationChangedListener(destinationListener);
        mMapButton.setOnClickListener(v -> {
            // Pops up to and including stop_instructions before showing the map, so repeated
            // presses don't stack map entries.
            NavOptions navOptions = new NavOptions.Builder().setPopUpTo(R.id.stop_instructions, true).build();
            Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.stopInstructionsMap, null, navOptions);
            refreshToggleButtons(INSTRUCTIONS_MAP);
        });

        mLegsButton.setOnClickListener(v -> {
            if (isValidDestination(R.id.stopInstructionsLegs)) {
                // Navigates without NavOptions, so the legs screen goes on top of the back stack
                // and Back returns to the screen before it.
                Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.stopInstructionsLegs);
            }
            // Runs even when no navigation happens, so a click on the already checked legs toggle,
            // which unchecks it, checks it again.
            refreshToggleButtons(INSTRUCTIONS_LEGS);
        });

    }

    @Override
    public void onDestroyView() {
        // Removed before super because each onViewCreated adds a new listener; without this, old
        // ones would pile up and keep touching the destroyed view's buttons.
        navController.removeOnDestinationChangedListener(destinationListener);
        super.onDestroyView();
    }

    private void refreshToggleButtons(String label) {
        switch (label) {
            case INSTRUCTIONS_MAP:
                mMapButton.setChecked(true);
                mLegsButton.setChecked(false);
                break;
            case INSTRUCTIONS_LEGS:
                mMapButton.setChecked(false);
                mLegsButton.setChecked(true);
                break;
        }
    }

    private boolean isValidDestination(@IdRes int destination) {
        return destination != Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }
}
