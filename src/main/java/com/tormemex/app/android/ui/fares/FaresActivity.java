/*
 * Screen where the user picks a line, a travel direction and an origin and destination stop, then
 * asks the API for the fares between them. The list of lines and each line's itinerary are kept in
 * Realm and fetched again when missing or more than 24 hours old, before the matching picker
 * dialog opens. The selected line, the two selected stops and currentWayId are shared state:
 * changing the line or the direction clears both stops, and a fare request needs a line plus two
 * different stops. Each network task reports back through an OnApiRequestTaskCompleted listener
 * that writes to Realm or updates the views and hides the progress bar.
 */
package com.tormemex.app.android.ui.fares;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tormemex.app.android.R;
import com.tormemex.app.android.apirequests.GetFaresRequestTask;
import com.tormemex.app.android.apirequests.GetItineraryRequestTask;
import com.tormemex.app.android.apirequests.GetLinesRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.models.Fares;
import com.tormemex.app.android.models.Itinerary;
import com.tormemex.app.android.models.ItineraryStop;
import com.tormemex.app.android.models.Line;
import com.tormemex.app.android.ui.BaseActivity;
import com.tormemex.app.android.ui.dialogs.SelectLineDialogFragment;
import com.tormemex.app.android.ui.dialogs.SelectStopDialogFragment;
import com.tormemex.app.android.utils.AppData;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FaresActivity extends BaseActivity {

    /**
     * CONSTANTS
     */
    private static final int STOP_ORIGIN = 1;
    /**
     * openDialogWithStops compares only against STOP_ORIGIN, so any other value opens the
     * destination picker.
     */
    private static final int STOP_DESTINATION = 2;

    /**
     * FIELDS
     */
    private Line selectedLine;
    /**
     * Reset to null whenever the line or the direction changes, so calculateFares refuses to run
     * until both are picked again.
     */
    private ItineraryStop selectedOriginStop;
    private ItineraryStop selectedDestinationStop;
    /**
     * Way id used to filter an itinerary's stops; the code only ever assigns 11 and 12, starting
     * at 11 and toggled by the change direction button.
     */
    private int currentWayId;

    /**
     * UI ELEMENTS
     */
    private ProgressBar mProgressBar;

    private TextView mLine;
    private ImageButton mSelectLineButton;
    private RelativeLayout mSelectLineContainer;

    private TextView mDestination;
    private ImageButton mChangeDirectionButton;

    private TextView mOriginStop;
    private ImageButton mSelectOriginButton;
    private RelativeLayout mSelectOriginContainer;

    private TextView mDestinationStop;
    private ImageButton mSelectDestinationButton;
    private RelativeLayout mSelectDestinationContainer;

    /**
     * Reset to a placeholder before each fare request and filled only for fares that come back
     * non-empty.
     */
    private TextView mCashPrice;
    private TextView mBonoPrice;
    private TextView mStudentPrice;
    private TextView mJubiladoPrice;
    private Button mCalculateFaresButton;

    /**
     * ACTIVITY LIFECYCLE METHODS
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calling super
        super.onCreate(savedInstanceState);

        // Setting content view
        setContentView(R.layout.activity_fares);

        // Startup tasks
        init();

        // Setting first way selected as default option
        currentWayId = 11;

        // Setting UI elements
        mLine = findViewById(R.id.line);
        // The icon buttons and their surrounding containers are bound separately because each pair
        // gets the same click listener below.
        mSelectLineButton = findViewById(R.id.select_line_button);
        mSelectLineContainer = findViewById(R.id.select_line_container);
        mOriginStop = findViewById(R.id.origin_stop);
        mDestinationStop = findViewById(R.id.destination_stop);
        mSelectOriginButton = findViewById(R.id.select_origin_button);
        mSelectDestinationButton = findViewById(R.id.select_destination_button);
        mSelectOriginContainer = findViewById(R.id.select_origin_container);
        mSelectDestinationContainer = findViewById(R.id.select_destination_container);
        mProgressBar = findViewById(R.id.progress_bar);
        mDestination = findViewById(R.id.destination);
        mCalculateFaresButton = findViewById(R.id.calculate_button);
        mCashPrice = findViewById(R.id.cash_price);
        mBonoPrice = findViewById(R.id.bono_price);
        mStudentPrice = findViewById(R.id.student_price);
        mJubiladoPrice = findViewById(R.id.jubilado_price);

        // Set click listener on line selector
        View.OnClickListener selectLineListener = view -> checkLinesAndOpenDialog();
        // Sharing one listener lets a tap anywhere on the line row open the picker.
        mSelectLineButton.setOnClickListener(selectLineListener);
        mSelectLineContainer.setOnClickListener(selectLineListener);

        // Set click listener on stop origin selector
        View.OnClickListener selectOriginListener = view -> checkItineraryAndOpenDialog(STOP_ORIGIN);
        mSelectOriginButton.setOnClickListener(selectOriginListener);
        mSelectOriginContainer.setOnClickListener(selectOriginListener);

        // Set click listener on stop destination selector
        View.OnClickListener selectDestinationListener = view -> checkItineraryAndOpenDialog(STOP_DESTINATION);
        mSelectDestinationButton.setOnClickListener(selectDestinationListener);
        mSelectDestinationContainer.setOnClickListener(selectDestinationListener);

        // Changing way on itinerary, is is possible
        mChangeDirectionButton = findViewById(R.id.change_direction_button);
        // Only a selected line is needed to switch direction; if its itinerary is not cached yet,
        // updateLineDestination leaves the destination text unchanged.
        mChangeDirectionButton.setOnClickListener(view -> {
            // Check if itinerary has been loaded
            if (selectedLine != null) {

                // Resetting stops
                selectedOriginStop = null;
                // The stops chosen belong to the old direction's stop list, so they are cleared
                // rather than carried over.
                selectedDestinationStop = null;

                mOriginStop.setText(getString(R.string.choose_origin));
                mDestinationStop.setText(getString(R.string.choose_destination));

                // Changing way in order to know which is the final stop depending on it
                if (currentWayId == 11) {
                    // Toggles between 11 and 12; any other value would become 11.
                    currentWayId = 12;
                } else {
                    currentWayId = 11;
                }

                // Updating line destination
                updateLineDestination();
            }
            else {
                // Reached when no line is selected yet.
                Toast.makeText(getApplicationContext(), R.string.select_line_first, Toast.LENGTH_SHORT).show();
            }
        });

        // Go back to menu
        ImageButton backButton = findViewById(R.id.back_button);
        // The back button behaves like the system back action.
        backButton.setOnClickListener(view -> onBackPressed());

        // Calculate fares with selected line and stops
        mCalculateFaresButton.setOnClickListener(view -> calculateFares());
    }

    /**
     * AUXILIARY METHODS
     */
    private void checkLinesAndOpenDialog() {
        // Getting last update date
        Date lastUpdate = appData.getDate(AppData.LINES_LAST_UPDATE);

        // Creating date for substracting 24h
        Calendar cal = Calendar.getInstance();
        // The cutoff is now minus 24 hours; a last update 25 hours ago is before it and triggers a
        // download, one 23 hours ago opens the picker from the cache, and a null date on first use
        // also downloads.
        cal.add(Calendar.HOUR, -24);

        if (lastUpdate == null || lastUpdate.before(cal.getTime())) {
            // Showing loading animation
            mProgressBar.setVisibility(View.VISIBLE);

            /**
             * We need to update lines database
             */
            GetLinesRequestTask getLinesRequestTask = new GetLinesRequestTask(getApplicationContext());
            getLinesRequestTask.setListener(new OnApiRequestTaskCompleted() {
                @Override
                public void onApiRequestTaskSucceed(Object result) {
                    // Getting lines for database update
                    ArrayList<Line> linesResponse = (ArrayList<Line>) result;

                    // A null or empty response counts as a connection error and leaves the stored
                    // lines and last update date untouched, so the next tap tries again.
                    if (linesResponse != null && linesResponse.size() > 0) {
                        /**
                         * Database lines deletion and insertion
                         */
                        // The selected line is deleted with the others, so its id is kept to
                        // select its new copy.
                        Integer selectedLineId = selectedLine != null ? selectedLine.getId() : null;
                        // The delete and the inserts share one Realm transaction, so readers see
                        // either the old set of lines or the new one, never a half-replaced table.
                        realm.beginTransaction();
                        // Deleting all existent lines
                        realm.delete(Line.class);
                        // Adding lines responses to database
                        for (Line line : linesResponse) {
                            realm.copyToRealm(line);
                        }
                        realm.commitTransaction();
                        // If the previously selected id is no longer among the new lines,
                        // findFirst returns null and the selection is cleared.
                        if (selectedLineId != null) {
                            selectedLine = realm.where(Line.class).equalTo("id", selectedLineId).findFirst();
                        }

                        // Updating lines last update date
                        appData.putDate(AppData.LINES_LAST_UPDATE, Calendar.getInstance().getTime());

                        // Open dialog with new created line list
                        openFragmentWithLines();
                    }
                    else {
                        // Shown when the server returned no lines.
                        Toast.makeText(getApplicationContext(), getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                    }

                    // Setting progress bar invisible
                    mProgressBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onApiRequestTaskFailed(RequestResponse response) {
                    Toast.makeText(getApplicationContext(), getString(R.string.connection_error), Toast.LENGTH_LONG).show();

                    // Setting progress bar invisible
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            });
            // The request runs asynchronously; the lines and the picker only update when the
            // listener is called.
            getLinesRequestTask.execute();
        }
        else {
            // Lines are updated, opening lines selector with save data
            openFragmentWithLines();
        }
    }

    /**
     * Opens the picker with every stored line, unsorted, and the current selection; a null result
     * from cancel is ignored, keeping the previous line and stops.
     */
    private void openFragmentWithLines() {
        // Get saved lines
        RealmResults<Line> lines = realm.where(Line.class).findAll();

        // Creating dialog for selecting lines
        SelectLineDialogFragment selectLineDialogFragment = new SelectLineDialogFragment(lines, selectedLine);
        selectLineDialogFragment.setOnActionPerformedListener(line -> {
            if (line != null) {
                // Line different from null means that it has been successfully selected
                selectedLine = line;
                // Formatted with Locale.ENGLISH from the line's id text and description.
                mLine.setText(String.format(Locale.ENGLISH, getString(R.string.line_large_with_name), line.getIdText(), line.getDescription()));

                // Resetting stops
                selectedOriginStop = null;
                selectedDestinationStop = null;

                mOriginStop.setText(getString(R.string.choose_origin));
                mDestinationStop.setText(getString(R.string.choose_destination));

                // Check now if itinerary is updated
                checkItinerary();
            }
        });
        // Shown once the line list is ready, from the cache or after the download.
        selectLineDialogFragment.show(getSupportFragmentManager(), SelectLineDialogFragment.TAG);
    }

    /**
     * Makes sure the selected line's itinerary is cached and less than 24 hours old, then
     * refreshes the destination label; unlike checkItineraryAndOpenDialog it opens no picker.
     * Itineraries are stored under the line's id.
     */
    private void checkItinerary() {
        if (selectedLine != null) {
            // Getting saved itinerary
            Itinerary savedItinerary = realm.where(Itinerary.class).equalTo("id", selectedLine.getId()).findFirst();

            // Creating date for substracting 24h
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR, -24);

            // Same 24-hour rule as for lines, measured from the stored itinerary's creation time.
            if (savedItinerary == null || savedItinerary.getCreatedAt().before(cal.getTime())) {
                // Showing loading animation
                mProgressBar.setVisibility(View.VISIBLE);

                /**
                 * We need to get itinerary data
                 */
                GetItineraryRequestTask getItineraryRequestTask = new GetItineraryRequestTask(
                        selectedLine.getId(), getApplicationContext());
                getItineraryRequestTask.setListener(new OnApiRequestTaskCompleted() {
                    @Override
                    public void onApiRequestTaskSucceed(Object result) {
                        // Save new itinerary to database
                        realm.beginTransaction();

                        // Searching for old itinerary for delete it
                        Itinerary oldItinerary = realm.where(Itinerary.class)
                                .equalTo("id", selectedLine.getId()).findFirst();
                        if (oldItinerary != null) {
                            oldItinerary.deleteFromRealm();
                        }

                        // Add new itinerary
                        Itinerary itinerary = (Itinerary) result;
                        realm.copyToRealm(itinerary);

                        realm.commitTransaction();

                        // Hide loading animation
                        mProgressBar.setVisibility(View.INVISIBLE);

                        // Update destination line field depending on its changes
                        updateLineDestination();
                    }

                    @Override
                    public void onApiRequestTaskFailed(RequestResponse response) {
                        Toast.makeText(getApplicationContext(), getString(R.string.connection_error), Toast.LENGTH_LONG).show();

                        // Setting progress bar invisible
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                });
                // Runs asynchronously; the label changes only when the listener is called.
                getItineraryRequestTask.execute();
            } else {
                // Itinerary is updated, updating line destination with saved data
                updateLineDestination();
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.select_line_first), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same freshness check as checkItinerary, but it ends by opening the stop picker named by
     * stopType (STOP_ORIGIN or STOP_DESTINATION).
     */
    private void checkItineraryAndOpenDialog(int stopType) {
        // Without a selected line there is no itinerary to look up, so a toast is shown instead.
        if (selectedLine != null) {
            // Getting saved itinerary
            Itinerary savedItinerary = realm.where(Itinerary.class).equalTo("id", selectedLine.getId()).findFirst();

            // Creating date for substracting 24h
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR, -24);

            // Same 24-hour freshness rule as in checkItinerary.
            if (savedItinerary == null || savedItinerary.getCreatedAt().before(cal.getTime())) {
                // Showing loading animation
                mProgressBar.setVisibility(View.VISIBLE);

                /**
                 * We need to get itinerary data
                 */
                GetItineraryRequestTask getItineraryRequestTask = new GetItineraryRequestTask(
                        selectedLine.getId(), getApplicationContext());
                getItineraryRequestTask.setListener(new OnApiRequestTaskCompleted() {
                    @Override
                    public void onApiRequestTaskSucceed(Object result) {
                        // Save new itinerary to database
                        realm.beginTransaction();

                        // Searching for old itinerary for delete it
                        Itinerary oldItinerary = realm.where(Itinerary.class)
                                .equalTo("id", selectedLine.getId()).findFirst();
                        // Replaces any stored itinerary for this line inside the same transaction
                        // as the insert.
                        if (oldItinerary != null) {
                            oldItinerary.deleteFromRealm();
                        }

                        // Add new itinerary
                        Itinerary itinerary = (Itinerary) result;
                        realm.copyToRealm(itinerary);

                        realm.commitTransaction();

                        // Open dialog with new created stop list
                        openDialogWithStops(stopType);

                        // Hide loading animation
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onApiRequestTaskFailed(RequestResponse response) {
                        Toast.makeText(getApplicationContext(), getString(R.string.connection_error), Toast.LENGTH_LONG).show();

                        // Setting progress bar invisible
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                });
                // The picker opens only when the listener is called after the download.
                getItineraryRequestTask.execute();
            } else {
                // Itinerary is updated, opening stop selector with saved data
                openDialogWithStops(stopType);
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.select_line_first), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the stop list for the current way in ascending wayOrder; for example, with stops of
     * way 11 at orders 1 to 5 and of way 12 at orders 1 to 4, currentWayId 12 gives the four way
     * 12 stops in order 1, 2, 3, 4. If no itinerary is stored, the picker receives null.
     */
    private void openDialogWithStops(int stopType) {
        // Creating stop list
        RealmResults<ItineraryStop> stops = null;
        Itinerary itinerary = realm.where(Itinerary.class).equalTo("id", selectedLine.getId()).findFirst();
        if (itinerary != null) {
            stops = itinerary.getStops().where()
                    .equalTo("wayId", currentWayId)
                    .sort("wayOrder", Sort.ASCENDING)
                    .findAll();
        }

        // Each branch hands the picker its own current stop and only updates its own field; a null
        // result from cancel keeps the previous stop.
        if (stopType == STOP_ORIGIN) {
            /**
             * Origin stop selector
             */
            SelectStopDialogFragment selectStopDialogFragment = new SelectStopDialogFragment(stops, selectedOriginStop);
            selectStopDialogFragment.setOnActionPerformedListener(originStop -> {
                if (originStop != null) {
                    // Origin stop different from null means that it has been successfully selected
                    selectedOriginStop = originStop;
                    // Label built with Locale.ENGLISH from the stop's id and name.
                    mOriginStop.setText(String.format(Locale.ENGLISH, getString(R.string.stop_large_with_name), originStop.getId(), originStop.getName()));
                }
            });
            selectStopDialogFragment.show(getSupportFragmentManager(), SelectLineDialogFragment.TAG);
        }
        else {
            /**
             * Destination stop selector
             */
            SelectStopDialogFragment selectStopDialogFragment = new SelectStopDialogFragment(stops, selectedDestinationStop);
            selectStopDialogFragment.setOnActionPerformedListener(destinationStop -> {
                if (destinationStop != null) {
                    // Destination stop different from null means that it has been successfully selected
                    selectedDestinationStop = destinationStop;
                    // Same label format as the origin stop.
                    mDestinationStop.setText(String.format(Locale.ENGLISH, getString(R.string.stop_large_with_name), destinationStop.getId(), destinationStop.getName()));
                }
            });
            selectStopDialogFragment.show(getSupportFragmentManager(), SelectLineDialogFragment.TAG);
        }
    }

    /**
     * The destination label shows the stop with the highest wayOrder on the current way; with way
     * 11 stops at orders 1 to 5, it is the stop at order 5. With no stops on that way the name is
     * empty, and with no stored itinerary the label is left as it was. selectedLine must be
     * non-null here.
     */
    private void updateLineDestination() {
        // Getting current itinerary
        Itinerary itinerary = realm.where(Itinerary.class).equalTo("id", selectedLine.getId()).findFirst();

        if (itinerary != null) {
            ItineraryStop lastStop = itinerary.getStops().where()
                    .equalTo("wayId", currentWayId)
                    .sort("wayOrder", Sort.DESCENDING).findFirst();

            if (lastStop != null) {
                mDestination.setText(String.format(Locale.ENGLISH, getString(R.string.line_destination), lastStop.getName()));
            }
            else {
                mDestination.setText(String.format(Locale.ENGLISH, getString(R.string.line_destination), ""));
            }
        }
    }

    /**
     * The checks run in order and the first failing one shows its toast: line, origin,
     * destination, then the two stop ids being equal, compared with equals.
     */
    private void calculateFares() {
        // Line and stops must be first selected before making fares calculation
        if (selectedLine == null) {
            Toast.makeText(getApplicationContext(), R.string.select_line_first, Toast.LENGTH_SHORT).show();
        }
        else if (selectedOriginStop == null) {
            Toast.makeText(getApplicationContext(), R.string.select_origin_stop_first, Toast.LENGTH_SHORT).show();
        }
        else if (selectedDestinationStop == null) {
            Toast.makeText(getApplicationContext(), R.string.select_destination_stop_first, Toast.LENGTH_SHORT).show();
        }
        else if (selectedOriginStop.getId().equals(selectedDestinationStop.getId())) {
            Toast.makeText(getApplicationContext(), R.string.origin_stop_and_destination_equals, Toast.LENGTH_SHORT).show();
        }
        else {
            // Resetting all fields
            mCashPrice.setText(R.string.price_euros_placeholder);
            mBonoPrice.setText(R.string.price_euros_placeholder);
            mStudentPrice.setText(R.string.price_euros_placeholder);
            mJubiladoPrice.setText(R.string.price_euros_placeholder);

            // Show progress bar
            mProgressBar.setVisibility(View.VISIBLE);

            // All data is correct, run request task
            GetFaresRequestTask getFaresRequestTask = new GetFaresRequestTask(
                    selectedLine.getId(), selectedOriginStop.getId(),
                    selectedDestinationStop.getId(), getApplicationContext());
            getFaresRequestTask.setListener(new OnApiRequestTaskCompleted() {
                @Override
                public void onApiRequestTaskSucceed(Object result) {
                    // Getting fares response
                    Fares fares = (Fares) result;

                    // Hiding progress bar
                    mProgressBar.setVisibility(View.INVISIBLE);

                    // Updating each fares section
                    if (fares != null) {
                        // Each fare is shown only when it is non-null and non-empty; otherwise its
                        // placeholder stays.
                        if (fares.getCashFare() != null && fares.getCashFare().length() > 0) {
                            mCashPrice.setText(String.format(Locale.ENGLISH, getString(R.string.price_euros), fares.getCashFare()));
                        }
                        if (fares.getBonoFare() != null && fares.getBonoFare().length() > 0) {
                            mBonoPrice.setText(String.format(Locale.ENGLISH, getString(R.string.price_euros), fares.getBonoFare()));
                        }
                        if (fares.getStudentFare() != null && fares.getStudentFare().length() > 0) {
                            mStudentPrice.setText(String.format(Locale.ENGLISH, getString(R.string.price_euros), fares.getStudentFare()));
                        }
                        if (fares.getJubiladoFare() != null && fares.getJubiladoFare().length() > 0) {
                            mJubiladoPrice.setText(String.format(Locale.ENGLISH, getString(R.string.price_euros), fares.getJubiladoFare()));
                        }
                    }
                }

                @Override
                public void onApiRequestTaskFailed(RequestResponse response) {
                    // On failure the prices keep the placeholders set before the request.
                    Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();

                    // Setting progress bar invisible
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            });
            // Runs asynchronously; results arrive through the listener.
            getFaresRequestTask.execute();
        }
    }
}
