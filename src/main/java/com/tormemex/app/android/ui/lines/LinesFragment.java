/*
 * Shows a searchable list of transit lines kept in the Realm database of the host MainActivity,
 * and refreshes that store from the API when it is empty or more than a day old. onViewCreated
 * chooses between a download and the cached rows. After a successful download it replaces every
 * stored line in one transaction, saves the refresh time, and calls loadLines to fill the list.
 * Each edit in the search bar calls loadLines again with the typed text, and tapping a row opens
 * LineActivity for that line.
 */
package com.tormemex.app.android.ui.lines;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.app.android.R;
import com.tormemex.app.android.adapters.LinesAdapter;
import com.tormemex.app.android.apirequests.GetLinesRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.models.Line;
import com.tormemex.app.android.ui.MainActivity;
import com.tormemex.app.android.utils.AppData;

import io.realm.Case;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LinesFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private EditText mSearchView;
    private ProgressBar mProgressBar;
    /**
     * Host activity, cast in onCreate, so a host that is not a MainActivity fails there with
     * ClassCastException. It supplies the Realm instance and AppData used by the download
     * callbacks and loadLines.
     */
    private MainActivity activity;

    public static LinesFragment newInstance(String param1, String param2) {
        LinesFragment fragment = new LinesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lines, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.lines);
        mSearchView = view.findViewById(R.id.searchBar);
        mProgressBar = view.findViewById(R.id.progress_bar);

        // Every edit reruns the query and rebuilds the adapter from the whole current text of the
        // field.
        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                loadLines(mSearchView.getText().toString());
            }
        });

        // Stays visible until loadLines runs or the download fails, and both of those paths hide
        // it again.
        mProgressBar.setVisibility(View.VISIBLE);

        Date lastUpdate = activity.getAppData().getDate(AppData.LINES_LAST_UPDATE);
        Calendar yesterday = Calendar.getInstance();
        // Moving the clock back 24 hours gives the cut-off. A refresh made 25 hours ago is older
        // than this and triggers a download; one made 23 hours ago does not.
        yesterday.add(Calendar.HOUR, -24);
        // Check if there is any record in database
        long totalRecords = activity.getRealm().where(Line.class).count();
        // Downloads when no refresh time is saved, when the saved time is before the cut-off, or
        // when the Line table has no rows even though the saved time is recent.
        if (lastUpdate == null || lastUpdate.before(yesterday.getTime()) || totalRecords == 0) {
            GetLinesRequestTask getLinesTask = new GetLinesRequestTask(getContext());
            getLinesTask.setListener(new OnApiRequestTaskCompleted() {
                @SuppressWarnings("unchecked")
                @Override
                public void onApiRequestTaskSucceed(Object result) {
                    // Skip if the fragment is no longer attached to its activity
                    if (!isAdded() || getActivity() == null) return;

                    ArrayList<Line> lines = (ArrayList<Line>) result;

                    // Only a non-empty result replaces the cache. A null or empty list leaves the
                    // stored lines as they are and reports a connection error.
                    if (lines != null && lines.size() > 0) {
                        // Deleting and reinserting inside one transaction means lines the server
                        // no longer returns do not linger beside the new ones.
                        activity.getRealm().beginTransaction();
                        activity.getRealm().delete(Line.class);

                        for (Line line: lines) {
                            activity.getRealm().copyToRealm(line);
                        }

                        activity.getRealm().commitTransaction();
                        activity.getAppData().putDate(AppData.LINES_LAST_UPDATE, Calendar.getInstance().getTime());

                        // A null filter lists every stored line.
                        loadLines(null);
                    } else {
                        Toast.makeText(getContext(), getString(R.string.connection_error),
                                Toast.LENGTH_LONG).show();
                        mProgressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onApiRequestTaskFailed(RequestResponse response) {
                    // Skip if the fragment is no longer attached to its activity
                    if (!isAdded() || getActivity() == null) return;

                    Toast.makeText(getContext(), getString(R.string.connection_error),
                            Toast.LENGTH_LONG).show();
                    mProgressBar.setVisibility(View.GONE);
                }
            });

            getLinesTask.execute();
        } else {
            loadLines(null);
        }
    }

    /**
     * Queries Realm on each call. A null filter returns all Line rows; any other filter returns
     * rows whose idText or description contains it, ignoring case, so "ab" matches an idText of
     * "AB1". A new adapter and layout manager replace the old ones each time, and the progress bar
     * is hidden for both the cached and the downloaded path.
     */
    private void loadLines(String filter) {
        RealmResults results = activity.getRealm().where(Line.class).findAll();
        if (filter != null) {
            results = activity.getRealm().where(Line.class)
                    .contains("idText", filter, Case.INSENSITIVE).or()
                    .contains("description", filter, Case.INSENSITIVE)
                    .findAll();
        }

        LinesAdapter adapter = new LinesAdapter(getContext(), results);
        // A row tap passes the line id to LineActivity under the "line_id" extra.
        adapter.setOnActionPerformed((lineId) -> {
            Intent intent = new Intent(activity, LineActivity.class);
            intent.putExtra("line_id", lineId);
            startActivity(intent);
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(adapter);

        mProgressBar.setVisibility(View.GONE);
    }
}
