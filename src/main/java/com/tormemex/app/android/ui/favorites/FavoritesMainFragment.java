/*
 * Hosts the favorites section: four toggle buttons, one each for lines, stops, alerts and alarms.
 * Each button swaps a new instance of its fragment into the fragment_content container. It then
 * marks that button as the only checked one. When the view is created, the lines fragment is
 * placed in the container first. The four string constants only serve as keys telling
 * refreshToggleButtons which tab was chosen.
 */
package com.tormemex.app.android.ui.favorites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.app.android.R;
import com.tormemex.app.android.ui.MainActivity;

public class FavoritesMainFragment extends Fragment {
    private MainActivity activity;
    private RecyclerView mLines;
    private RecyclerView mStops;
    private Button mAddFavorite;
    private LinearLayout mNoFavorites;
    private ToggleButton mLinesButton;
    private ToggleButton mStopsButton;
    private ToggleButton mAlertsButton;
    private ToggleButton mAlarmsButton;
    private FrameLayout mFragmentContent;

    /**
     * The tab keys are final fields set from literals, which makes them compile-time constants
     * that the switch in refreshToggleButtons can use as case labels.
     */
    private final String FAVORITE_LINES = "fragment_lines";
    private final String FAVORITE_STOPS = "fragment_stops";
    private final String FAVORITE_ALERTS = "fragment_alerts";
    private final String FAVORITE_ALARMS = "fragment_alarms";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);

        mLines = view.findViewById(R.id.lines);
        mStops = view.findViewById(R.id.stops);

        mAddFavorite = view.findViewById(R.id.add_favorites_button);
        mNoFavorites = view.findViewById(R.id.no_favorites);

        mLinesButton = view.findViewById(R.id.linesButton);
        mStopsButton = view.findViewById(R.id.stopsButton);

        mAlertsButton = view.findViewById(R.id.alertsButton);
        mAlarmsButton = view.findViewById(R.id.alarmsButton);

        mLinesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Child fragments go through getChildFragmentManager so they belong to this
                // fragment and are removed along with it.
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                // replace removes whatever fragment is in the container and adds this new
                // instance, so each tap builds a fresh fragment that loads its data again.
                transaction.replace(R.id.fragment_content, new FavoritesLinesFragment(), FavoritesLinesFragment.TAG);
                transaction.commit();

                // commit only schedules the transaction, so the buttons change state before the
                // new fragment is shown.
                refreshToggleButtons(FAVORITE_LINES);
            }
        });

        mStopsButton.setOnClickListener(v -> {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_content, new FavoritesStopsFragment(), FavoritesStopsFragment.TAG);
            transaction.commit();

            refreshToggleButtons(FAVORITE_STOPS);
        });

        mAlertsButton.setOnClickListener(v -> {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_content, new FavoritesAlertsFragment(), FavoritesAlertsFragment.TAG);
            transaction.commit();

            refreshToggleButtons(FAVORITE_ALERTS);
        });

        mAlarmsButton.setOnClickListener(v -> {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_content, new FavoritesAlarmsFragment(), FavoritesAlarmsFragment.TAG);
            transaction.commit();

            refreshToggleButtons(FAVORITE_ALARMS);
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This runs each time the view is created, so returning to this screen puts a new lines
        // fragment into the container.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_content, new FavoritesLinesFragment(), FavoritesLinesFragment.TAG);
        transaction.commit();
    }

    /**
     * Each case checks one button and unchecks the other three; for example, FAVORITE_STOPS leaves
     * only mStopsButton checked.
     */
    private void refreshToggleButtons(String selectedTab) {
        // An unknown tab matches no case and leaves every button as it was.
        switch (selectedTab) {
            case FAVORITE_LINES:
                mLinesButton.setChecked(true);
                mStopsButton.setChecked(false);
                mAlertsButton.setChecked(false);
                mAlarmsButton.setChecked(false);
                break;
            case FAVORITE_STOPS:
                mLinesButton.setChecked(false);
                mStopsButton.setChecked(true);
                mAlertsButton.setChecked(false);
                mAlarmsButton.setChecked(false);
                break;
            case FAVORITE_ALERTS:
                mLinesButton.setChecked(false);
                mStopsButton.setChecked(false);
                mAlertsButton.setChecked(true);
                mAlarmsButton.setChecked(false);
                break;
            case FAVORITE_ALARMS:
                mLinesButton.setChecked(false);
                mStopsButton.setChecked(false);
                mAlertsButton.setChecked(false);
                mAlarmsButton.setChecked(true);
                break;
        }
    }
}
