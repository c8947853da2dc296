/*
 * Screen where the user builds an alarm from a saved line, a stop on that line, a time and a set
 * of week days, then sends it to the server with AddUserAlarmRequestTask. Picking a line runs
 * checkItinerary, which reuses the line's stored Itinerary or downloads a new one when none is
 * stored or it is more than 24 hours old, and then fills the from-label. Opening the stop picker
 * runs the same freshness check before listing the stops of the current direction. The fields
 * selectedUserLine, selectedStop and currentWayId carry the choices between callbacks, and a line
 * must be chosen before a direction or stop can be. The time lives in hour and minutes, is reset
 * to the clock on each resume and changes only through the four step buttons.
 */
package com.tormemex.app.android.ui.favorites;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tormemex.app.android.R;
import com.tormemex.app.android.apirequests.AddUserAlarmRequestTask;
import com.tormemex.app.android.apirequests.GetItineraryRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.models.Itinerary;
import com.tormemex.app.android.models.ItineraryStop;
import com.tormemex.app.android.models.UserLine;
import com.tormemex.app.android.ui.BaseActivity;
import com.tormemex.app.android.ui.dialogs.SelectStopDialogFragment;
import com.tormemex.app.android.ui.dialogs.SelectUserLineDialogFragment;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Calendar;
import java.util.Locale;

public class CreateAlarmActivity extends BaseActivity {

    public static final String TAG = "CreateAlarmDialog";

    /**
     * Chosen hour, kept in 0 to 23 because addHour and subHour wrap at both ends.
     */
    private int hour;
    /**
     * Chosen minute, kept in 0 to 59 by addMinute and subMinute, which wrap without touching the
     * hour.
     */
    private int minutes;
    /**
     * Direction filter compared with each stop's wayId; set to 11 in onCreate and toggled between
     * 11 and 12 by the direction button, and left as it is when another line is chosen.
     */
    private int currentWayId;

    /**
     * Null until a stop is picked, and set back to null when the direction flips or a different
     * line is chosen; createAlarm refuses to send while it is null.
     */
    private ItineraryStop selectedStop;
    /**
     * Null until a line is picked; the direction button, both itinerary checks and createAlarm
     * test it before use.
     */
    private UserLine selectedUserLine;

    private CheckBox mMonday;
    private CheckBox mTuesday;
    private CheckBox mWednesday;
    private CheckBox mThursday;
    private CheckBox mFriday;
    private CheckBox mSaturday;
    private CheckBox mSunday;
    private TextView mHour;
    private TextView mMinute;
    private ProgressBar mProgressBar;
    private TextView mLineFrom;
    private TextView mLine;
    private TextView mStop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_alarm);

        init();

        // Every screen starts on direction 11, whichever line is later picked.
        currentWayId = 11;

        ImageButton addHour = findViewById(R.id.add_hour);
        ImageButton subHour = findViewById(R.id.sub_hour);
        ImageButton addMinute = findViewById(R.id.add_minute);
        ImageButton subMinute = findViewById(R.id.sub_minute);
        ImageButton backButton = findViewById(R.id.back_button);
        ImageButton selectLineButton = findViewById(R.id.select_line_button);
        ImageButton selectStopButton = findViewById(R.id.select_stop_button);
        RelativeLayout selectLineContainer = findViewById(R.id.select_line_container);
        RelativeLayout selectStopContainer = findViewById(R.id.select_stop_container);
        ImageButton changeDirectionButton = findViewById(R.id.change_direction_button);
        mHour = findViewById(R.id.hours);
        mMinute = findViewById(R.id.minutes);
        mMonday = findViewById(R.id.monday_field);
        mTuesday = findViewById(R.id.tuesday_field);
        mWednesday = findViewById(R.id.wednesday_field);
        mThursday = findViewById(R.id.thursday_field);
        mFriday = findViewById(R.id.friday_field);
        mSaturday = findViewById(R.id.saturday_field);
        mSunday = findViewById(R.id.sunday_field);
        mProgressBar = findViewById(R.id.progress_bar);
        mLineFrom = findViewById(R.id.line_from);
        mLine = findViewById(R.id.line);
        mStop = findViewById(R.id.stop);

        changeDirectionButton.setOnClickListener(view -> {
            if (selectedUserLine != null) {
                // The stop list depends on the direction, so the chosen stop is cleared and its
                // label goes back to its prompt when the direction flips.
                selectedStop = null;
                mStop.setText(getString(R.string.choose_stop));

                // Cambia la dirección, implica cambiar desde/hasta
                if (currentWayId == 11) {
                    currentWayId = 12;
                } else {
                    currentWayId = 11;
                }

                // Rewrites the from-label for the new direction from the stored itinerary; with no
                // stored itinerary the old label stays.
                updateLineFromStop();
            } else {
                Toast.makeText(getApplicationContext(), R.string.select_line_first, Toast.LENGTH_SHORT).show();
            }
        });

        backButton.setOnClickListener(view -> finish());

        // Each step button changes one field by one and redraws both time labels.
        addHour.setOnClickListener(view -> addHour());

        subHour.setOnClickListener(view -> subHour());

        addMinute.setOnClickListener(view -> addMinute());

        subMinute.setOnClickListener(view -> subMinute());

        // The button and its surrounding container open the same dialog, and likewise for the stop
        // picker below.
        selectLineButton.setOnClickListener(view -> openSelectLineDialog());

        // The stop picker goes through the freshness check first, so it may wait for a download
        // before the dialog appears.
        selectStopButton.setOnClickListener(view -> checkItineraryAndOpenDialog());

        selectLineContainer.setOnClickListener(view -> openSelectLineDialog());

        selectStopContainer.setOnClickListener(view -> checkItineraryAndOpenDialog());

        Button saveButton = findViewById(R.id.save_button);
        saveButton.setOnClickListener(view -> createAlarm());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to this screen replaces any time chosen earlier
        // with the current clock time in 24-hour form.
        Calendar calendar = Calendar.getInstance();
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minutes = calendar.get(Calendar.MINUTE);

        renderTime();
    }

    /**
     * With a line chosen, makes sure a recent itinerary is stored for it and then opens the stop
     * dialog; without a line it only shows a toast.
     */
    private void checkItineraryAndOpenDialog() {
        if (selectedUserLine != null) {
            Itinerary itinerary = realm.where(Itinerary.class).equalTo("id", selectedUserLine.getId()).findFirst();

            // A point 24 hours before now; an itinerary created before it is refetched. Example:
            // at 10:00, one created at 09:59 the day before is downloaded again, one created at
            // 10:01 the day before is reused.
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.HOUR, -24);

            // Comprueba la antigüedad del itinerario de la línea seleccionada
            // y actualiza la información si es necesario.
            // Si está actualizado acaba y muestra el diálogo.
            if (itinerary == null || itinerary.getCreatedAt().before(yesterday.getTime())) {
                // The spinner stays up until one of the two callbacks hides it.
                mProgressBar.setVisibility(View.VISIBLE);
                GetItineraryRequestTask getItineraryRequestTask = new GetItineraryRequestTask(selectedUserLine.getId(), getApplicationContext());
                getItineraryRequestTask.setListener(new OnApiRequestTaskCompleted() {
                    @Override
                    public void onApiRequestTaskSucceed(Object response) {
                        // Delete and insert happen in one transaction, so the stored itinerary for
                        // this line is replaced as a whole.
                        realm.beginTransaction();
                        // Borra el itinerario anterior si es necesario
                        Itinerary itineraryRealm = realm.where(Itinerary.class).equalTo("id", selectedUserLine.getId()).findFirst();
                        if (itineraryRealm != null) {
                            itineraryRealm.deleteFromRealm();
                        }

                        Itinerary itinerary = (Itinerary) response;
                        realm.copyToRealm(itinerary);
                        realm.commitTransaction();

                        // The dialog reads the itinerary just written, so it has to open after the
                        // commit.
                        openDialogWithStops();

                        mProgressBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onApiRequestTaskFailed(RequestResponse response) {
                        // On failure no dialog opens and any itinerary already stored is left
                        // untouched.
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.connection_error),
                                Toast.LENGTH_LONG
                        ).show();

                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                });
                getItineraryRequestTask.execute();
            } else {
                openDialogWithStops();
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.select_line_first), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lists the current direction's stops of the stored itinerary in ascending wayOrder; with no
     * stored itinerary the dialog is given null instead of a list. The current selection is handed
     * to the dialog as well.
     */
    private void openDialogWithStops() {
        RealmResults<ItineraryStop> itineraryStops = null;
        Itinerary itinerary = realm.where(Itinerary.class).equalTo("id", selectedUserLine.getId()).findFirst();
        if (itinerary != null) {
            itineraryStops = itinerary.getStops()
                    .where()
                    .equalTo("wayId", currentWayId)
                    .sort("wayOrder", Sort.ASCENDING)
                    .findAll();
        }

        SelectStopDialogFragment dialogFragment = new SelectStopDialogFragment(itineraryStops, selectedStop);
        dialogFragment.setOnActionPerformedListener(itineraryStop -> {
            // A null choice leaves the previous stop and its label in place.
            if (itineraryStop != null) {
                selectedStop = itineraryStop;

                // The label shows the stop's id and name.
                mStop.setText(String.format(Locale.ENGLISH, getString(R.string.stop_large_with_name), itineraryStop.getId(), itineraryStop.getName()));
            }
        });

        dialogFragment.show(getSupportFragmentManager(), "SelectLineDialog");
    }

    private void openSelectLineDialog() {
        // Offers every saved UserLine; a non-null pick becomes the selection, closes the dialog,
        // relabels the line and runs checkItinerary to load the itinerary and the from-label.
        RealmResults<UserLine> userLines = realm.where(UserLine.class).findAll();

        SelectUserLineDialogFragment dialogFragment = new SelectUserLineDialogFragment(userLines, selectedUserLine);
        dialogFragment.setOnActionPerformedListener(line -> {
            if (line != null) {
                // A stop belongs to a line, so another line clears the chosen stop and its label.
                if (selectedUserLine != null && !selectedUserLine.getId().equals(line.getId())) {
                    selectedStop = null;
                    mStop.setText(getString(R.string.choose_stop));
                }
                selectedUserLine = line;

                dialogFragment.dismiss();

                mLine.setText(String.format(Locale.ENGLISH, getString(R.string.line_large_with_name), line.getId(), line.getName()));

                // Loads or reuses the itinerary so the from-label matches the newly chosen line in
                // the current direction.
                checkItinerary();
            }
        });

        dialogFragment.show(getSupportFragmentManager(), "SelectUserLineDialog");
    }

    private void addHour() {
        // Wraps 23 up to 0; there is no day to carry into.
        if (hour < 23) {
            hour++;
        } else {
            hour = 0;
        }
        renderTime();
    }

    private void subHour() {
        // Wraps 0 down to 23.
        if (hour > 0) {
            hour--;
        } else {
            hour = 23;
        }
        renderTime();
    }

    private void addMinute() {
        // Wraps 59 up to 0 while the hour stays as it is.
        if (minutes < 59) {
            minutes++;
        } else {
            minutes = 0;
        }
        renderTime();
    }

    private void subMinute() {
        // Wraps 0 down to 59 while the hour stays as it is.
        if (minutes > 0) {
            minutes--;
        } else {
            minutes = 59;
        }
        renderTime();
    }

    /**
     * Zero-pads both values to two digits, so hour 7 and minute 5 show as 07 and 05; createAlarm
     * later reads these labels back as the alarm time.
     */
    private void renderTime() {
        String hourStr = String.valueOf(hour);
        if (hour < 10) {
            hourStr = "0" + hour;
        }

        String minuteStr = String.valueOf(minutes);
        if (minutes < 10) {
            minuteStr = "0" + minutes;
        }

        mHour.setText(hourStr);
        mMinute.setText(minuteStr);
    }

    /**
     * Fills the from-label with the first stop (lowest wayOrder) of the current direction.
     * With no stops it shows an empty name,
     * and with no stored itinerary the label is left as it was.
     */
    private void updateLineFromStop() {
        // Callers reach this only with a line chosen, since selectedUserLine is used without a
        // null check.
        Itinerary itinerary = realm.where(Itinerary.class).equalTo("id", selectedUserLine.getId()).findFirst();
        if (itinerary != null) {
            ItineraryStop firstStop = itinerary.getStops()
                    .where()
                    .equalTo("wayId", currentWayId)
                    .sort("wayOrder", Sort.ASCENDING)
                    .findFirst();

            if (firstStop != null) {
                mLineFrom.setText(String.format(Locale.ENGLISH, getString(R.string.line_from), firstStop.getName()));
            } else {
                mLineFrom.setText(String.format(Locale.ENGLISH, getString(R.string.line_from), ""));
            }
        }
    }

    /**
     * Same freshness rule as checkItineraryAndOpenDialog, but it ends by refreshing the from-label
     * instead of opening the stop dialog.
     */
    private void checkItinerary() {
        if (selectedUserLine != null) {
            Itinerary itinerary = realm.where(Itinerary.class).equalTo("id", selectedUserLine.getId()).findFirst();

            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.HOUR, -24);

            // Comprueba la antigüedad del itinerario de la línea seleccionada
            // y actualiza la información si es necesario.
            if (itinerary == null || itinerary.getCreatedAt().before(yesterday.getTime())) {
                // The spinner stays up until one of the two callbacks hides it.
                mProgressBar.setVisibility(View.VISIBLE);
                GetItineraryRequestTask getItineraryRequestTask = new GetItineraryRequestTask(selectedUserLine.getId(), getApplicationContext());
                getItineraryRequestTask.setListener(new OnApiRequestTaskCompleted() {
                    @Override
                    public void onApiRequestTaskSucceed(Object response) {
                        realm.beginTransaction();
                        // Borra el itinerario anterior si es necesario
                        Itinerary itineraryRealm = realm.where(Itinerary.class).equalTo("id", selectedUserLine.getId()).findFirst();
                        if (itineraryRealm != null) {
                            itineraryRealm.deleteFromRealm();
                        }

                        Itinerary itinerary = (Itinerary) response;
                        realm.copyToRealm(itinerary);
                        realm.commitTransaction();

                        mProgressBar.setVisibility(View.INVISIBLE);

                        // Runs after the commit so the label reads the newly stored stops.
                        updateLineFromStop();
                    }

                    @Override
                    public void onApiRequestTaskFailed(RequestResponse response) {
                        // On failure the from-label keeps whatever it showed before.
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.connection_error),
                                Toast.LENGTH_LONG
                        ).show();

                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                });
                getItineraryRequestTask.execute();
            } else {
                updateLineFromStop();
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.select_line_first), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the day string first, then checks line, stop and days in that order; the first
     * missing one shows its own toast and nothing is sent.
     */
    private void createAlarm() {
        // Each checked box appends its letter in Monday-to-Sunday order, every letter after
        // Monday's with a leading space. Example: Monday, Wednesday and Sunday give "L X D";
        // Tuesday alone gives " M".
        String weekDays = "";
        if (mMonday.isChecked()) {
            weekDays += "L";
        }
        if (mTuesday.isChecked()) {
            weekDays += " M";
        }
        if (mWednesday.isChecked()) {
            weekDays += " X";
        }
        if (mThursday.isChecked()) {
            weekDays += " J";
        }
        if (mFriday.isChecked()) {
            weekDays += " V";
        }
        if (mSaturday.isChecked()) {
            weekDays += " S";
        }
        if (mSunday.isChecked()) {
            weekDays += " D";
        }
        if (selectedUserLine == null) {
            Toast.makeText(getApplicationContext(), R.string.create_alarm_line, Toast.LENGTH_SHORT).show();
        } else if (selectedStop == null) {
            Toast.makeText(getApplicationContext(), R.string.create_alarm_stop, Toast.LENGTH_SHORT).show();
        } else if (weekDays.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.create_alarm_days, Toast.LENGTH_SHORT).show();
        } else {
            // The time comes from the padded labels, for example "07:05", not from the int fields.
            String alarmTime = mHour.getText() + ":" + mMinute.getText();

            mProgressBar.setVisibility(View.VISIBLE);

            // The stop's name is sent along with its id, together with the line id, day string and
            // time.
            AddUserAlarmRequestTask addUserAlarmRequestTask = new AddUserAlarmRequestTask(
                    getAccessToken(),
                    user.getUuid(),
                    selectedUserLine.getId(),
                    selectedStop.getId(),
                    selectedStop.getName(),
                    weekDays,
                    alarmTime
            );
            addUserAlarmRequestTask.setListener(new OnApiRequestTaskCompleted() {
                @Override
                public void onApiRequestTaskSucceed(Object response) {
                    // On success the screen closes, which returns to whatever opened it.
                    mProgressBar.setVisibility(View.INVISIBLE);

                    Toast.makeText(getApplicationContext(), R.string.create_alarm_success, Toast.LENGTH_SHORT).show();

                    finish();
                }

                @Override
                public void onApiRequestTaskFailed(RequestResponse response) {
                    // On failure every choice stays on screen, so saving can be tried again.
                    mProgressBar.setVisibility(View.INVISIBLE);

                    Toast.makeText(getApplicationContext(), R.string.create_alarm_error, Toast.LENGTH_SHORT).show();
                }
            });
            addUserAlarmRequestTask.execute();
        }
    }
}
