/*
 * Shows one transit line. The line is looked up in the local Realm by the "line_id" intent extra,
 * and the activity then hosts a navigation graph with itinerary, schedule and map pages, switched
 * by three toggle buttons that a destination listener keeps in step. On every resume two API
 * requests decide whether the notices button appears and whether the line already counts as a
 * favourite, and those buttons open dialogs for reading notices and for adding the favourite.
 * Child fragments read the line through getLine, share the chosen way through setCurrentWayId and
 * getCurrentWayId, and can request location permission through checkPermissions. A missing line
 * closes the screen.
 */
package com.tormemex.app.android.ui.lines;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.tormemex.app.android.R;
import com.tormemex.app.android.apirequests.GetLineNotificationsRequestTask;
import com.tormemex.app.android.apirequests.GetUserLinesRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.models.Line;
import com.tormemex.app.android.models.Notification;
import com.tormemex.app.android.models.UserLine;
import com.tormemex.app.android.ui.BaseActivity;
import com.tormemex.app.android.ui.dialogs.NotificationDialogFragment;

import java.util.ArrayList;

public class LineActivity extends BaseActivity {
    /**
     * The three keys are switch cases in refreshToggleButtons, so they must stay compile-time
     * constants: final fields with literal values.
     */
    private final String LINE_ITINERARY = "fragment_itinerary";
    private final String LINE_SCHEDULE = "fragment_schedule";
    private final String LINE_MAP = "fragment_map";
    private Line line;
    private ToggleButton mItineraryButton, mScheduleButton, mMapButton;
    private ImageButton mNoticesButton, mFavouriteButton;
    /**
     * Stays 0 until a child fragment calls setCurrentWayId; this class only stores and returns it.
     */
    private int currentWayId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set: inflating it creates the itinerary fragment, which reads
        // the realm and the line at once.
        init();
        // A missing extra gives 0, and any id of 0 or below skips the lookup, leaving line null so
        // the screen closes further down.
        int lineId = getIntent().getIntExtra("line_id", 0);
        if (lineId > 0) {
            // findFirst gives null when no stored line has that id, which also leads to the close
            // below.
            line = realm.where(Line.class).equalTo("id", lineId).findFirst();
        }
        setContentView(R.layout.activity_line);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView description = findViewById(R.id.description);
        mItineraryButton = findViewById(R.id.itineraryButton);
        mScheduleButton = findViewById(R.id.scheduleButton);
        mMapButton = findViewById(R.id.mapButton);
        mNoticesButton = findViewById(R.id.notices_button);
        mFavouriteButton = findViewById(R.id.favourite_button);

        // Destination labels match the LINE_* keys, keeping the toggles in sync with navigation
        Navigation.findNavController(LineActivity.this, R.id.nav_host_fragment)
                .addOnDestinationChangedListener((controller, destination, arguments) -> {
                    refreshToggleButtons(destination.getLabel().toString());
                });

        mItineraryButton.setOnClickListener(v -> {
            // Pops back to and including the graph root before navigating, so the back stack ends
            // up holding only the new itinerary entry however many pages were visited before.
            NavOptions navOptions = new NavOptions.Builder().setPopUpTo(R.id.line, true).build();
            Navigation.findNavController(LineActivity.this, R.id.nav_host_fragment)
                    .navigate(R.id.itineraryFragment, null, navOptions);
            refreshToggleButtons(LINE_ITINERARY);
        });

        mScheduleButton.setOnClickListener(v -> {
            // Navigating to the page already on screen would push a second copy, so that case is
            // skipped; the toggles are still refreshed because a ToggleButton flips itself on
            // click, and a tap on the checked one would otherwise leave it unchecked.
            if (isValidDestination(R.id.scheduleFragment)) {
                Navigation.findNavController(LineActivity.this, R.id.nav_host_fragment)
                        .navigate(R.id.scheduleFragment);
            }
            refreshToggleButtons(LINE_SCHEDULE);
        });

        mMapButton.setOnClickListener(v -> {
            if (isValidDestination(R.id.mapFragment)) {
                Navigation.findNavController(LineActivity.this, R.id.nav_host_fragment)
                        .navigate(R.id.mapFragment);
            }
            refreshToggleButtons(LINE_MAP);
        });

        mNoticesButton.setOnClickListener(v -> {
            // Needs line to be loaded. When the lookup below fails the screen closes.
            LineNotificationsDialogFragment dialog = new LineNotificationsDialogFragment(getAccessToken(), line.getId());
            dialog.setOnActionPerformedListener(notification -> {
                NotificationDialogFragment notificationDialog = new NotificationDialogFragment(getApplicationContext(), notification);
                notificationDialog.show(getSupportFragmentManager(), NotificationDialogFragment.TAG);
            });
            dialog.show(getSupportFragmentManager(), LineNotificationsDialogFragment.TAG);
        });

        mFavouriteButton.setOnClickListener(v -> {
            LineFavouriteDialogFragment dialog = new LineFavouriteDialogFragment(realm, getAccessToken(), getCurrentUser().getUuid(), line.getId(), line.getIdText());
            dialog.setOnActionPerformedListener(userLine -> {
                // Runs only after the add request succeeds; unlike the already-favourite case in
                // checkLineFavourite, the button stays enabled here.
                mFavouriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_favourite_icon_selected));
            });
            dialog.show(getSupportFragmentManager(),LineFavouriteDialogFragment.TAG);
        });

        // On a failed lookup a toast is shown and the screen closes, since it needs the line.
        if (line != null) {
            description.setText(line.getDescription());
            getSupportActionBar().setTitle(String.format(getString(R.string.line_large), line.getIdText()));
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both checks run on every resume, so coming back from another screen refreshes the
        // buttons; their results arrive later, when each task completes. When onCreate has called
        // finish(), the framework skips onResume, so line is not null here.
        checkLineNotifications();
        checkLineFavourite();
    }

    private void checkLineNotifications() {
        GetLineNotificationsRequestTask task = new GetLineNotificationsRequestTask(getAccessToken(), line.getId());
        task.setListener(new OnApiRequestTaskCompleted() {
            @Override
            public void onApiRequestTaskSucceed(Object response) {
                ArrayList<Notification> notifications = (ArrayList<Notification>) response;
                // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                // shift when notices appear or disappear.
                if (notifications.size() > 0) {
                    mNoticesButton.setVisibility(View.VISIBLE);
                } else {
                    mNoticesButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onApiRequestTaskFailed(RequestResponse requestResponse) {
                Log.e("LineActivity", "Line Notifications ERROR");
            }
        });
        task.execute();
    }

    private void checkLineFavourite() {
        GetUserLinesRequestTask task = new GetUserLinesRequestTask(getAccessToken(), getCurrentUser().getUuid());
        task.setListener(new OnApiRequestTaskCompleted() {
            @Override
            public void onApiRequestTaskSucceed(Object response) {
                boolean selected = false;
                ArrayList<UserLine> userLines = (ArrayList<UserLine>) response;
                // Matches by line id; on the first match the button shows the selected icon and is
                // disabled, so the same line cannot be offered for adding again.
                for (UserLine userLine : userLines) {
                    if (userLine.getId() == line.getId()) {
                        mFavouriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_favourite_icon_selected));
                        mFavouriteButton.setEnabled(false);
                        mFavouriteButton.setClickable(false);
                        selected = true;
                        break;
                    }
                }
                if (!selected) {
                    mFavouriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_favourite_icon_default));
                }
                // Reached only after a successful reply; a failed request leaves the button's
                // visibility unchanged.
                mFavouriteButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onApiRequestTaskFailed(RequestResponse requestResponse) {
                Log.e("LineActivity", "Line Favourites ERROR");
            }
        });
        task.execute();
    }

    private void refreshToggleButtons(String label) {
        // Labels other than the three keys leave every toggle as it is.
        switch (label) {
            case LINE_ITINERARY:
                mItineraryButton.setChecked(true);
                mScheduleButton.setChecked(false);
                mMapButton.setChecked(false);
                break;
            case LINE_SCHEDULE:
                mItineraryButton.setChecked(false);
                mScheduleButton.setChecked(true);
                mMapButton.setChecked(false);
                break;
            case LINE_MAP:
                mItineraryButton.setChecked(false);
                mScheduleButton.setChecked(false);
                mMapButton.setChecked(true);
                break;
        }
    }

    private boolean isValidDestination(int destination) {
        // False when the requested destination is the one currently shown by the nav host.
        return destination != Navigation.findNavController(LineActivity.this, R.id.nav_host_fragment)
                .getCurrentDestination().getId();
    }

    public Line getLine() {
        return line;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true only when both location permissions are already granted; otherwise it starts
     * the system request with request code 1 and returns false, and the user's answer arrives
     * asynchronously, so the caller has to try again later.
     */
    public boolean checkPermissions() {
        final String[] PERMISSIONS = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
            return false;
        }
        return true;
    }

    private boolean hasPermissions(Context context, String... permissions) {
        // A null context or permission array counts as granted.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public void setCurrentWayId(int wayId) {
        this.currentWayId = wayId;
    }

    public int getCurrentWayId() {
        return currentWayId;
    }
}
