/*
 * Shows the stops of the current line's itinerary for one direction in a list, read from the Realm
 * database held by the hosting LineActivity. When the view is created, a stored itinerary under 24
 * hours old is used as is. Otherwise a fresh one is downloaded, replaces the stored copy, and then
 * fills the list. The direction is kept in the activity as a way id that starts at 11, and both
 * direction controls flip it between 11 and 12 and rebuild the list. They do nothing to the way id
 * if the previous load judged the way circular, because loadItinerary sets that flag.
 */
package com.tormemex.app.android.ui.lines;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.app.android.R;
import com.tormemex.app.android.adapters.ItineraryAdapter;
import com.tormemex.app.android.apirequests.GetItineraryRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.models.Itinerary;
import com.tormemex.app.android.models.ItineraryStop;
import com.tormemex.app.android.ui.stops.StopActivity;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LineItineraryFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private TextView mChangeDirectionTitle;
    private ImageButton mChangeDirection;
    private ProgressBar mProgressBar;
    private GetItineraryRequestTask getItineraryRequestTask;
    /**
     * Set by each loadItinerary call; while true, the direction controls leave the way id alone
     * and only hide and reshow the list.
     */
    private boolean isCircularLine;
    /**
     * Cast in onCreate; every method here assumes the host is a LineActivity.
     */
    private LineActivity activity;

    public LineItineraryFragment() {}

    public static LineItineraryFragment newInstance(String param1, String param2) {
        LineItineraryFragment fragment = new LineItineraryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (LineActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_line_itinerary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each new view starts on way 11, whatever direction was shown before; the map fragment
        // reads the same way id from the activity.
        activity.setCurrentWayId(11);

        mProgressBar = view.findViewById(R.id.progress_bar);
        mRecyclerView = view.findViewById(R.id.itinerary_stops);
        mChangeDirectionTitle = view.findViewById(R.id.direction_title);
        mChangeDirection = view.findViewById(R.id.change_direction_button);

        mProgressBar.setVisibility(View.VISIBLE);

        mChangeDirectionTitle.setOnClickListener(v -> {
            // The list is hidden, the way id flipped and the list rebuilt on the spot, then a
            // one-shot timer shows the list again 50 ms later; the timer runs on its own thread,
            // so the visibility change is posted back to the main looper.
            mRecyclerView.setVisibility(View.INVISIBLE);
            if (!isCircularLine) {
                if (activity.getCurrentWayId() == 11)
                    activity.setCurrentWayId(12);
                else
                    activity.setCurrentWayId(11);
                loadItinerary();
            }
            Timer timer=new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> mRecyclerView.setVisibility(View.VISIBLE));
                    // One run only: the timer's thread ends with it.
                    timer.cancel();
                }
            }, 50);
        });

        mChangeDirection.setOnClickListener(v -> {
            // Same steps as the title's listener, so either control switches direction.
            mRecyclerView.setVisibility(View.INVISIBLE);
            if (!isCircularLine) {
                if (activity.getCurrentWayId() == 11)
                    activity.setCurrentWayId(12);
                else
                    activity.setCurrentWayId(11);
                loadItinerary();
            }
            Timer timer=new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> mRecyclerView.setVisibility(View.VISIBLE));
                    // One run only: the timer's thread ends with it.
                    timer.cancel();
                }
            }, 50);
        });

        if (activity.getLine() != null) {
            Itinerary itinerary = activity.getRealm()
                    .where(Itinerary.class)
                    .equalTo("id", activity.getLine().getId())
                    .findFirst();

            // The cutoff is now minus 24 hours: an itinerary created 23 hours ago is not before it
            // and is reused, one created 25 hours ago is refetched, and a missing itinerary is
            // fetched too.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.HOUR, -24);

            if (itinerary != null && !itinerary.getCreatedAt().before(c.getTime())) {
                loadItinerary();
            } else {
                getItineraryRequestTask = new GetItineraryRequestTask(activity.getLine().getId(), getContext());
                getItineraryRequestTask.setListener(new OnApiRequestTaskCompleted() {
                    @Override
                    public void onApiRequestTaskSucceed(Object response) {
                        // Deleting the old copy and inserting the downloaded one happen in a
                        // single transaction, committed before loadItinerary queries it again.
                        activity.getRealm().beginTransaction();
                        Itinerary itinerary = activity.getRealm()
                                .where(Itinerary.class)
                                .equalTo("id", activity.getLine().getId())
                                .findFirst();
                        if (itinerary != null) {
                            itinerary.deleteFromRealm();
                        }
                        activity.getRealm().copyToRealm((Itinerary) response);
                        activity.getRealm().commitTransaction();
                        loadItinerary();
                    }

                    @Override
                    public void onApiRequestTaskFailed(RequestResponse requestResponse) {
                        // On failure no older stored copy is shown, since loadItinerary is not
                        // called; only the progress bar is cleared.
                        Toast.makeText(getContext(), getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
                getItineraryRequestTask.execute();
            }
        } else {
            // Without a line nothing is loaded and the progress bar stays visible.
            Toast.makeText(getContext(), R.string.error_line, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the list for the activity's current way id: takes that way's stops from the stored
     * itinerary in ascending wayOrder, decides whether the way is circular, and installs a fresh
     * adapter.
     */
    private void loadItinerary() {
        isCircularLine = false;
        // A line whose first and last stops are both in this list is treated as circular
        List<Integer> circularLineStops = Arrays.asList(9181, 9449, 9450, 2418);
        Itinerary itinerary = activity.getRealm()
                .where(Itinerary.class)
                .equalTo("id", activity.getLine().getId())
                .findFirst();
        if (itinerary != null) {
            RealmResults<ItineraryStop> stops = itinerary.getStops()
                    .where()
                    .equalTo("wayId", activity.getCurrentWayId())
                    .sort("wayOrder", Sort.ASCENDING)
                    .findAll();
            // Circular when the first and last stop share an id, for example a way that starts and
            // ends at stop 500, or when both ends are among the listed ids even if they differ.
            if (stops.first().getId().equals(stops.last().getId())
                    || (circularLineStops.contains(stops.first().getId())
                    && circularLineStops.contains(stops.last().getId()))) {
                isCircularLine = true;
            }

            ItineraryAdapter adapter = new ItineraryAdapter(stops);
            // Tapping a stop opens StopActivity with its id and name as extras.
            adapter.setOnActionPerformed((stopId, stopName) -> {
                Intent intent = new Intent(activity, StopActivity.class);
                intent.putExtra("stop_id", stopId);
                intent.putExtra("stop_name", stopName);
                startActivity(intent);
            });
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            mRecyclerView.setAdapter(adapter);
        }
        // Cleared whether or not an itinerary was found.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Asks a download still in flight to cancel when the view goes away; the field stays null
        // when the stored copy was fresh enough.
        if (getItineraryRequestTask != null) {
            getItineraryRequestTask.cancel(true);
        }
    }
}
