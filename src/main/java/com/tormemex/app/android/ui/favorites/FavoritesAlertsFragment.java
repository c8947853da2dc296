/*
 * Tab that shows alerts for the user's favorite lines, fetched from the server with
 * GetUserLinesAlertsRequestTask. getUserLinesNotifications loads them when the view is created and
 * on pull-to-refresh; unlike the alarms tab, it does not reload on resume. With no UserLine stored
 * the request is skipped and the no-favorites panel is shown. Any alert in the list can be opened
 * in a NotificationDialogFragment.
 */
package com.tormemex.app.android.ui.favorites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.tormemex.app.android.adapters.NotificationsAdapter;
import com.tormemex.app.android.apirequests.GetUserLinesAlertsRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.models.Notification;
import com.tormemex.app.android.models.UserLine;
import com.tormemex.app.android.ui.MainActivity;
import com.tormemex.app.android.ui.dialogs.NotificationDialogFragment;

import java.util.ArrayList;

public class FavoritesAlertsFragment extends Fragment {

    public static final String TAG = "FavoritesAlerts";

    private MainActivity activity;

    private RecyclerView mNotifications;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout mNoFavorites;
    private TextView mNoAlerts;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException if the host activity is not a MainActivity.
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites_alerts, container, false);

        mNotifications = view.findViewById(R.id.notifications);
        swipeRefreshLayout = view.findViewById(R.id.content);
        mNoFavorites = view.findViewById(R.id.no_favorites);
        mNoAlerts = view.findViewById(R.id.no_alerts);

        // Pull-to-refresh runs the same load as the first display.
        swipeRefreshLayout.setOnRefreshListener(this::getUserLinesNotifications);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getUserLinesNotifications();
    }

    private void getUserLinesNotifications() {
        // Alerts are fetched for favorite lines, so with none stored the request is skipped and
        // the spinner is turned off.
        long lineCount = activity.getRealm().where(UserLine.class).count();
        if (lineCount == 0) {
            mNoFavorites.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(false);
        } else {
            mNoFavorites.setVisibility(View.GONE);
            // The refresh spinner is shown until either callback turns it off.
            swipeRefreshLayout.setRefreshing(true);

            GetUserLinesAlertsRequestTask getUserLinesAlertsRequestTask = new GetUserLinesAlertsRequestTask(activity.getAccessToken(), activity.getCurrentUser().getUuid());
            getUserLinesAlertsRequestTask.setListener(new OnApiRequestTaskCompleted() {
                @Override
                public void onApiRequestTaskSucceed(Object response) {
                    // Unchecked cast: the task's response is taken to be a list of Notification.
                    ArrayList<Notification> notifications = (ArrayList<Notification>) response;
                    // A new adapter and layout manager are built on every successful load,
                    // replacing the list shown before.
                    NotificationsAdapter notificationsAdapter = new NotificationsAdapter(
                            activity,
                            notifications,
                            true,
                            NotificationsAdapter.THEME_FAVORITES
                    );
                    // The adapter's action on an alert opens it in a dialog shown through the
                    // child fragment manager.
                    notificationsAdapter.setOnActionPerformed(notification -> {
                        NotificationDialogFragment notificationDialog = new NotificationDialogFragment(getContext(), notification);
                        notificationDialog.show(getChildFragmentManager(), "NotificationDialog");
                    });

                    mNotifications.setAdapter(notificationsAdapter);
                    mNotifications.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

                    swipeRefreshLayout.setRefreshing(false);

                    // An empty list shows the no-alerts text instead of rows.
                    if (notifications.size() > 0) {
                        mNoAlerts.setVisibility(View.GONE);
                    } else {
                        mNoAlerts.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onApiRequestTaskFailed(RequestResponse response) {
                    // On failure the previously shown list stays as it was.
                    Toast.makeText(activity, R.string.connection_error, Toast.LENGTH_SHORT).show();
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
            getUserLinesAlertsRequestTask.execute();
        }
    }
}
