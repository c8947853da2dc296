/*
 * Shows one stop's upcoming arrivals for an alarm notification and highlights the arrival of the
 * line that notification refers to. onCreate reads the notification from the intent's
 * "notification" JSON extra, shows the stop name and a progress bar, and starts an arrivals
 * request for the stop id. The success callback splits the returned list and hands it to
 * renderArrivals, and both callbacks hide the progress bar. Closing, pressing back, or arriving
 * without a readable notification all start MainActivity as the root of a fresh task.
 */
package com.tormemex.app.android.ui.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.app.android.R;
import com.tormemex.app.android.adapters.StopArrivalsAdapter;
import com.tormemex.app.android.apirequests.GetStopArrivalsRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.firebase.RemoteNotification;
import com.tormemex.app.android.models.StopArrival;
import com.tormemex.app.android.ui.BaseActivity;
import com.tormemex.app.android.ui.MainActivity;

import java.util.ArrayList;
import java.util.Locale;

public class AlarmNotificationActivity extends BaseActivity {

    /**
     * Visible only while the arrivals request is in flight; each callback hides it again.
     */
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_notification);
        this.init();
        this.mProgressBar = this.findViewById(R.id.progress_bar);

        ImageButton closeButton = this.findViewById(R.id.close_button);
        // NEW_TASK together with CLEAR_TASK discards the current task, so this screen is removed
        // and MainActivity becomes the only activity in it.
        closeButton.setOnClickListener(v -> {
            Intent mainActivity = new Intent(this, MainActivity.class);
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(mainActivity);
        });

        // The extra is a JSON string parsed into a RemoteNotification; when that yields null, the
        // else branch shows an error toast and returns to MainActivity instead of requesting
        // arrivals.
        RemoteNotification notification = gson.fromJson(getIntent().getStringExtra("notification"), RemoteNotification.class);

        if (notification != null) {
            TextView stopName = findViewById(R.id.stop_name);
            stopName.setText(notification.getStopName());

            this.mProgressBar.setVisibility(View.VISIBLE);

            // The request is keyed only by the notification's stop id; its line id is used later
            // to pick which arrival to highlight.
            GetStopArrivalsRequestTask getStopArrivalsRequestTask = new GetStopArrivalsRequestTask(notification.getStopId(), getApplicationContext());
            getStopArrivalsRequestTask.setListener(new OnApiRequestTaskCompleted() {
                @Override
                public void onApiRequestTaskSucceed(Object object) {
                    // The listener contract passes an untyped Object, so the list type rests on
                    // this cast.
                    ArrayList<StopArrival> stopArrivals = (ArrayList<StopArrival>) object;
                    StopArrival selectedStopArrival = null;
                    ArrayList<StopArrival> otherStopArrivals = new ArrayList<>();
                    // The first arrival with the notification's line id becomes the selected
                    // arrival; every other arrival goes to the list below.
                    for (int i = 0; i < stopArrivals.size(); i++) {
                        StopArrival stopArrival = stopArrivals.get(i);
                        if (selectedStopArrival == null && stopArrival.getLineId().equals(notification.getLineId())) {
                            selectedStopArrival = stopArrival;
                        } else {
                            otherStopArrivals.add(stopArrival);
                        }
                    }

                    renderArrivals(selectedStopArrival, otherStopArrivals);
                    mProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onApiRequestTaskFailed(RequestResponse requestResponse) {
                    Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
                    mProgressBar.setVisibility(View.GONE);
                }
            });
            getStopArrivalsRequestTask.execute();
        } else {
            Toast.makeText(getApplicationContext(), R.string.unexpected_error, Toast.LENGTH_SHORT).show();
            Intent mainActivity = new Intent(this, MainActivity.class);
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(mainActivity);
        }
    }

    /**
     * Fills the highlighted block from the selected arrival, or hides that whole block when it is
     * null, then binds the remaining arrivals to the list with a new dark-themed adapter on each
     * call.
     */
    private void renderArrivals(StopArrival selectedStopArrival, ArrayList<StopArrival> stopArrivals) {
        ConstraintLayout arrivalTimeConstraintLayout = findViewById(R.id.main_arrival_time);

        TextView codeView = findViewById(R.id.code);
        TextView nameView = findViewById(R.id.name);
        TextView descriptionView = findViewById(R.id.description);
        TextView destinationView = findViewById(R.id.destination);
        TextView timeView = findViewById(R.id.time);
        TextView nextView = findViewById(R.id.next);

        if (selectedStopArrival != null) {
            codeView.setText(String.valueOf(selectedStopArrival.getLineId()));
            // Locale.ENGLISH fixes digit formatting whatever the device locale; the line id fills
            // both the code view and the formatted line_large title.
            nameView.setText(String.format(Locale.ENGLISH, getString(R.string.line_large), selectedStopArrival.getLineId()));
            descriptionView.setText(selectedStopArrival.getLineName());
            destinationView.setText(String.format(Locale.ENGLISH, getString(R.string.line_destination), selectedStopArrival.getLineDestination()));

            // A positive minute count, e.g. 4, shows the formatted time and hides the next label;
            // 0 or less hides the time and shows the next label instead.
            if (selectedStopArrival.getMinutesLeft() > 0) {
                timeView.setText(String.format(Locale.ENGLISH, getString(R.string.minutes_short), selectedStopArrival.getMinutesLeft()));
                timeView.setVisibility(View.VISIBLE);
                nextView.setVisibility(View.GONE);
            } else {
                timeView.setVisibility(View.GONE);
                nextView.setVisibility(View.VISIBLE);
            }

            arrivalTimeConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            arrivalTimeConstraintLayout.setVisibility(View.GONE);
        }

        RecyclerView arrivalsRecyclerView = findViewById(R.id.arrivals);
        StopArrivalsAdapter stopArrivalsAdapter = new StopArrivalsAdapter(this, stopArrivals, StopArrivalsAdapter.THEME_DARK);
        arrivalsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        arrivalsRecyclerView.setAdapter(stopArrivalsAdapter);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity; MainActivity is then started in a cleared
        // task, so back lands on the main screen rather than on whatever launched the alarm.
        super.onBackPressed();
        Intent mainActivity = new Intent(this, MainActivity.class);
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(mainActivity);
    }
}
