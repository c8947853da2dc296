/*
 * Tab that lists the current user's alarms fetched from the server and lets the user delete one or
 * open CreateAlarmActivity to add one. getUserAlarms is the single reload path: it runs when the
 * view is created, on each resume, on pull-to-refresh and after a successful delete. When no
 * UserLine is stored it skips the request, shows the no-favorites panel and hides the add button.
 * The host must be a MainActivity, which supplies the Realm, access token and current user.
 */
package com.tormemex.app.android.ui.favorites;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tormemex.app.android.R;
import com.tormemex.app.android.adapters.AlarmsAdapter;
import com.tormemex.app.android.apirequests.DeleteUserAlarmRequestTask;
import com.tormemex.app.android.apirequests.GetUserAlarmsRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.models.Alarm;
import com.tormemex.app.android.models.UserLine;
import com.tormemex.app.android.ui.MainActivity;
import com.tormemex.app.android.ui.dialogs.ConfirmDialogFragment;

import java.util.ArrayList;

public class FavoritesAlarmsFragment extends Fragment {

    public static final String TAG = "FavoritesAlarms";

    private MainActivity activity;
    private RecyclerView mAlarms;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Button mAddAlarmButton;
    private LinearLayout mNoFavorites;
    private TextView mNoAlarms;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException if the host activity is not a MainActivity.
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites_alarms, container, false);

        mAlarms = view.findViewById(R.id.alarms);
        swipeRefreshLayout = view.findViewById(R.id.content);
        mAddAlarmButton = view.findViewById(R.id.add_alarm_button);
        // Coming back from CreateAlarmActivity resumes this fragment, and onResume reloads the
        // list.
        mAddAlarmButton.setOnClickListener(v -> startActivity(new Intent(activity, CreateAlarmActivity.class)));
        swipeRefreshLayout.setOnRefreshListener(this::getUserAlarms);
        mNoFavorites = view.findViewById(R.id.no_favorites);
        mNoAlarms = view.findViewById(R.id.no_alarms);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getUserAlarms();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On first display both onViewCreated and onResume call getUserAlarms, so two requests go
        // out.
        getUserAlarms();
    }

    private void getUserAlarms() {
        // Alarms need a favorite line, so with none stored the request is skipped and the add
        // button is hidden; INVISIBLE keeps its space in the layout.
        long lineCount = activity.getRealm().where(UserLine.class).count();
        if (lineCount == 0) {
            mNoFavorites.setVisibility(View.VISIBLE);
            mAddAlarmButton.setVisibility(View.INVISIBLE);
            swipeRefreshLayout.setRefreshing(false);
        } else {
            mNoFavorites.setVisibility(View.GONE);
            mAddAlarmButton.setVisibility(View.VISIBLE);
            // The refresh spinner is shown until either callback turns it off.
            swipeRefreshLayout.setRefreshing(true);

            GetUserAlarmsRequestTask getUserAlarmsRequestTask = new GetUserAlarmsRequestTask(activity.getAccessToken(), activity.getCurrentUser().getUuid());
            getUserAlarmsRequestTask.setListener(new OnApiRequestTaskCompleted() {
                @Override
                public void onApiRequestTaskSucceed(Object response) {
                    swipeRefreshLayout.setRefreshing(false);

                    // Unchecked cast: the task's response is taken to be a list of Alarm.
                    ArrayList<Alarm> alarms = (ArrayList<Alarm>) response;
                    // A new adapter and layout manager are set on every successful load, replacing
                    // the list shown before.
                    AlarmsAdapter alarmsAdapter = new AlarmsAdapter(activity, alarms);
                    alarmsAdapter.setOnActionPerformed(alarm -> {
                        // The adapter's action on an alarm opens a confirmation dialog, and only
                        // its confirm action deletes.
                        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment(
                                activity.getString(R.string.delete_alarm_confirm_title),
                                activity.getString(R.string.delete_alarm_confirm_text),
                                activity.getString(R.string.delete_alarm_confirm_button)
                        );
                        confirmDialog.setOnActionPerformedListener(() -> {
                            deleteAlarm(alarm);
                            confirmDialog.dismiss();
                        });
                        confirmDialog.show(getChildFragmentManager(), "ConfirmDialog");
                    });

                    mAlarms.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
                    mAlarms.setAdapter(alarmsAdapter);

                    // An empty list shows the no-alarms text instead of rows.
                    if (alarms.size() > 0) {
                        mNoAlarms.setVisibility(View.GONE);
                    } else {
                        mNoAlarms.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onApiRequestTaskFailed(RequestResponse response) {
                    // On failure the previously shown list stays as it was.
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(activity, R.string.connection_error, Toast.LENGTH_SHORT).show();
                }
            });
            getUserAlarmsRequestTask.execute();
        }
    }

    /**
     * Deletes on the server and, on success, reloads the whole list instead of removing the row
     * locally; on failure the list is unchanged.
     */
    private void deleteAlarm(Alarm alarm) {
        DeleteUserAlarmRequestTask deleteUserAlarmRequestTask = new DeleteUserAlarmRequestTask(activity.getAccessToken(), activity.getCurrentUser().getUuid(), alarm.getId());
        deleteUserAlarmRequestTask.setListener(new OnApiRequestTaskCompleted() {
            @Override
            public void onApiRequestTaskSucceed(Object response) {
                getUserAlarms();
            }

            @Override
            public void onApiRequestTaskFailed(RequestResponse response) {
                Toast.makeText(activity, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        });
        deleteUserAlarmRequestTask.execute();
    }
}
