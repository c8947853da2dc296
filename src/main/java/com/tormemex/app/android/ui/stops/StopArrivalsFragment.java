/*
 * Lists the arrivals at the host StopActivity's stop, loading them once the view is attached and
 * again on each pull-to-refresh. Each load reads the stop id from the activity, fetches the
 * arrivals, fills in line names from the local Realm Line records and puts in a new adapter. An
 * empty or failed result shows the no-arrivals panel, and the pending request is cancelled when
 * the view is destroyed.
 */
package com.tormemex.app.android.ui.stops;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tormemex.app.android.R;
import com.tormemex.app.android.adapters.StopArrivalsAdapter;
import com.tormemex.app.android.apirequests.GetStopArrivalsRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.models.Line;
import com.tormemex.app.android.models.StopArrival;

import java.util.ArrayList;

public class StopArrivalsFragment extends Fragment {
    private StopActivity activity;
    private SwipeRefreshLayout swipeRefreshLayout;
    private GetStopArrivalsRequestTask getStopArrivalsRequestTask;
    private RecyclerView mRecyclerView;
    private LinearLayout mNoArrivals;

    public StopArrivalsFragment() {

    }

    public static StopArrivalsFragment newInstance(String param1, String param2) {
        StopArrivalsFragment fragment = new StopArrivalsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires a StopActivity host; any other activity throws ClassCastException
        // here.
        activity = (StopActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stop_arrivals, container, false);
        mNoArrivals = view.findViewById(R.id.no_arrivals);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout = view.findViewById(R.id.content);
        mRecyclerView = view.findViewById(R.id.arrivals);
        swipeRefreshLayout.setOnRefreshListener(this::loadStopArrivals);

        // The first view is created inside StopActivity's setContentView, before the activity has
        // read the stop id from its extras, so the first load waits until the view is attached.
        view.post(this::loadStopArrivals);
    }

    private void loadStopArrivals() {
        // Shows the spinner for the first load too, not only for swipes; both result paths turn it
        // off.
        swipeRefreshLayout.setRefreshing(true);

        // Each load replaces the stored task, so onDestroyView cancels only the latest request.
        getStopArrivalsRequestTask = new GetStopArrivalsRequestTask(activity.getStopId(), getContext());
        getStopArrivalsRequestTask.setListener(new OnApiRequestTaskCompleted() {
            @Override
            public void onApiRequestTaskSucceed(Object result) {
                ArrayList<StopArrival> arrivals = (ArrayList<StopArrival>) result;
                fillWithLineName(arrivals);

                // A new layout manager and adapter on every success replace the previous list
                // wholesale instead of updating it.
                mRecyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
                StopArrivalsAdapter adapter = new StopArrivalsAdapter(getContext(), arrivals);
                mRecyclerView.setAdapter(adapter);
                if (arrivals.size() == 0) {
                    mNoArrivals.setVisibility(View.VISIBLE);
                } else {
                    mNoArrivals.setVisibility(View.GONE);
                }

                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onApiRequestTaskFailed(RequestResponse response) {
                // Any adapter from an earlier success stays in place; only the panel and the toast
                // signal the failure.
                mNoArrivals.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(getContext(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            }
        });
        getStopArrivalsRequestTask.execute();
    }

    private void fillWithLineName(ArrayList<StopArrival> arrivals) {
        Line line;
        for (int i = 0; i < arrivals.size(); i++) {
            line = activity.getRealm().where(Line.class).equalTo("id", arrivals.get(i).getLineId()).findFirst();
            if (line != null)
                arrivals.get(i).setLineName(line.getDescription());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Asks the pending request to cancel, with interruption allowed, because the views its
        // listener updates are gone with this view.
        if (getStopArrivalsRequestTask != null)
            getStopArrivalsRequestTask.cancel(true);
    }
}
