/*
 * Lists the user's notifications fetched from the API, with pull-to-refresh and a search box that
 * filters by line text id. onCreate keeps the host MainActivity for its access token and context,
 * onCreateView binds the list, refresh layout and search field, and onViewCreated triggers the
 * first fetch. A successful fetch stores the full list in notifications and builds the adapter.
 * filterNotifications reads that same list and either builds the adapter or swaps its data, so the
 * two share notifications and notificationsAdapter. Tapping an item opens a
 * NotificationDialogFragment with it.
 */
package com.tormemex.app.android.ui.notifications;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tormemex.app.android.R;
import com.tormemex.app.android.adapters.NotificationsAdapter;
import com.tormemex.app.android.apirequests.GetNotificationsRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.models.Notification;
import com.tormemex.app.android.ui.MainActivity;
import com.tormemex.app.android.ui.dialogs.NotificationDialogFragment;

import java.util.ArrayList;

public class NotificationsFragment extends Fragment {

    /**
     * Cast in onCreate, so this fragment must be hosted by MainActivity or the cast throws.
     */
    private MainActivity activity;
    private NotificationsAdapter notificationsAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView mNotifications;
    /**
     * Full, unfiltered result of the last successful fetch; null until then, and the source every
     * filter starts from.
     */
    private ArrayList<Notification> notifications;
    private EditText mSearchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        this.mNotifications = view.findViewById(R.id.notifications);
        this.swipeRefreshLayout = view.findViewById(R.id.content);
        this.mSearchView = view.findViewById(R.id.searchBar);
        // A pull gesture refetches and rebuilds the adapter from scratch.
        this.swipeRefreshLayout.setOnRefreshListener(() -> this.getNotifications());

        this.mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Runs after every edit, including deletions back to empty, which restores the full
            // list.
            @Override
            public void afterTextChanged(Editable s) {
                filterNotifications(mSearchView.getText().toString());
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.getNotifications();
    }

    /**
     * Shows the refresh spinner, then requests notifications with the activity's access token;
     * both callbacks clear the spinner.
     */
    private void getNotifications() {
        this.swipeRefreshLayout.setRefreshing(true);
        GetNotificationsRequestTask getNotificationsRequestTask = new GetNotificationsRequestTask(this.activity.getAccessToken());
        getNotificationsRequestTask.setListener(new OnApiRequestTaskCompleted() {
            @Override
            public void onApiRequestTaskSucceed(Object object) {
                notifications = (ArrayList<Notification>) object;
                swipeRefreshLayout.setRefreshing(false);
                // A new adapter replaces any previous one and shows the full list; text already in
                // the search box is not reapplied until it changes again.
                notificationsAdapter = new NotificationsAdapter(activity, notifications, true);
                notificationsAdapter.setOnActionPerformed(notification -> {
                    NotificationDialogFragment notificationDialogFragment = new NotificationDialogFragment(getContext(), notification);
                    notificationDialogFragment.show(getChildFragmentManager(), NotificationDialogFragment.TAG);
                });
                mNotifications.setAdapter(notificationsAdapter);
                mNotifications.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
            }

            @Override
            public void onApiRequestTaskFailed(RequestResponse requestResponse) {
                swipeRefreshLayout.setRefreshing(false);
                // HTTP 500 gets the server-error message; every other failure, including other
                // status codes, is reported as a connection error.
                if (requestResponse.getCode() == 500) {
                    Toast.makeText(getContext(), getString(R.string.internal_server_error), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity.getApplicationContext(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
        getNotificationsRequestTask.execute();
    }

    /**
     * A null or empty query, or one typed before the first load, shows the list as it is. Matching
     * is a case-sensitive substring test on each line's text id, and results keep the original
     * order.
     */
    private void filterNotifications(String query) {
        ArrayList<Notification> filteredNotifications = null;
        if (query != null && !query.isEmpty() && this.notifications != null) {
            filteredNotifications = new ArrayList<>();
            // E.g. with N1 on lines "L1" and "L12" and N2 on "L3", the query "L1" yields [N1]
            // once, because the inner loop stops at its first match.
            for (int i = 0; i < this.notifications.size(); i++) {
                for (int j = 0; j < this.notifications.get(i).getLines().size(); j++) {
                    if (this.notifications.get(i).getLines().get(j).getTextId().contains(query)) {
                        filteredNotifications.add(this.notifications.get(i));
                        // one matching line is enough to include the notification
                        break;
                    }
                }
            }
        }
        // Without an adapter, which only happens before the first successful fetch, one is built
        // and wired exactly as in getNotifications; otherwise the existing adapter just swaps its
        // list and redraws.
        if (this.notificationsAdapter == null) {
            this.notificationsAdapter = new NotificationsAdapter(activity, filteredNotifications == null ? this.notifications : filteredNotifications, true);
            this.notificationsAdapter.setOnActionPerformed(notification -> {
                NotificationDialogFragment notificationDialogFragment = new NotificationDialogFragment(getContext(), notification);
                notificationDialogFragment.show(getChildFragmentManager(), NotificationDialogFragment.TAG);
            });
            this.mNotifications.setAdapter(this.notificationsAdapter);
            this.mNotifications.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        } else {
            // filteredNotifications is null only when no filtering was done, so the full list
            // comes back; a query with no matches yields an empty list instead.
            this.notificationsAdapter.setNotifications(filteredNotifications == null ? this.notifications : filteredNotifications);
            this.notificationsAdapter.notifyDataSetChanged();
        }
    }
}
