package com.tormemex.app.android.ui.stops;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.app.android.R;
import com.tormemex.app.android.adapters.StopLinesLargeAdapter;
import com.tormemex.app.android.apirequests.GetStopLinesRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.models.StopLine;
import com.tormemex.app.android.ui.lines.LineActivity;
import com.tormemex.app.android.utils.AppData;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Lists the lines that serve the stop from local Realm data. The data is refreshed from the API at
 * most once every 24 hours per stop.
 */
public class StopLinesFragment extends Fragment {
    private StopActivity activity;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;

    public StopLinesFragment() {
        // Required empty public constructor
    }

    
    public static StopLinesFragment newInstance(String accessToken, String stopId) {
        StopLinesFragment fragment = new StopLinesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = (StopActivity) this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_stop_lines, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.mProgressBar = view.findViewById(R.id.progress_bar);
        this.mRecyclerView = view.findViewById(R.id.lines);

        // Se comprueba cuándo se actualizaron por última vez las líneas de la parada. Si ha sido
        // en las últimas 24 horas no se realiza una actualización, en caso contrario sí se realiza
        this.mProgressBar.setVisibility(View.VISIBLE);
        // The key is per stop, e.g. stop 1234 gives "stop_line_last_update_1234". %d needs an
        // integer stop id, or String.format throws. Locale.ENGLISH keeps the digits ASCII on any
        // device locale.
        Date lastUpdate = this.activity.getAppData().getDate(String.format(Locale.ENGLISH, AppData.STOP_LINES_LAST_UPDATE, this.activity.getStopId()));
        Calendar yesterday = Calendar.getInstance();
        // The cutoff is now minus 24 hours. At 10:00, an update made yesterday at 09:59 triggers a
        // refresh, and one made at 10:01 does not.
        yesterday.add(Calendar.HOUR, -24);
        // A null date means the lines of this stop were never fetched.
        if (lastUpdate ==  null || lastUpdate.before(yesterday.getTime())) {
            // Se realiza una solicitud para obtener las líneas de la parada
            GetStopLinesRequestTask getStopLinesRequestTask = new GetStopLinesRequestTask(this.activity.getStopId(), this.getContext());
            getStopLinesRequestTask.setListener(new OnApiRequestTaskCompleted() {
                @Override
                public void onApiRequestTaskSucceed(Object result) {
                    // Se reemplazan las líneas guardadas de la parada
                    ArrayList<StopLine> lines = (ArrayList<StopLine>) result;
                    // Delete and insert happen in one transaction, so the stored lines of the stop
                    // are replaced as a whole. An empty result leaves the stop with no saved
                    // lines.
                    activity.getRealm().beginTransaction();
                    activity.getRealm().where(StopLine.class).equalTo("stopId", activity.getStopId())
                            .findAll().deleteAllFromRealm();
                    for (StopLine stopLine : lines) {
                        activity.getRealm().copyToRealm(stopLine);
                    }
                    activity.getRealm().commitTransaction();

                    // Se actualiza en los datos locales la fecha de actualización para que no se
                    // tenga que volver a comprobar en 24 horas.
                    activity.getAppData().putDate(String.format(Locale.ENGLISH, AppData.STOP_LINES_LAST_UPDATE, activity.getStopId()),
                            Calendar.getInstance().getTime());

                    // Se carga la lista de líneas
                    loadStopLines();
                    mProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onApiRequestTaskFailed(RequestResponse requestResponse) {
                    // Se informa al usuario con un toast de que se ha producido un error
                    Toast.makeText(getContext(), getString(R.string.connection_error),
                            Toast.LENGTH_LONG).show();
                    // On failure the date is unchanged, so the next opening tries again. The list
                    // is not loaded in this path.
                    mProgressBar.setVisibility(View.GONE);
                }
            });
            getStopLinesRequestTask.execute();
        } else {
            // No es necesario actualizar las líneas, sólo cargar los datos y mostrar la lista
            this.loadStopLines();
        }
    }

    /**
     * Reads the stored lines of the current stop from the activity's Realm. Tapping a line opens
     * LineActivity with its id in the "line_id" extra.
     */
    private void loadStopLines() {
        // Se obtienen las líneas de la parada guardadas localmente
        RealmResults<StopLine> stopLines = this.activity.getRealm()
                .where(StopLine.class)
                .equalTo("stopId", this.activity.getStopId())
                .findAll();
        StopLinesLargeAdapter adapter = new StopLinesLargeAdapter(this.getContext(), stopLines);
        adapter.setOnActionPerformed((lineId) -> {
            Intent intent = new Intent(this.activity, LineActivity.class);
            intent.putExtra("line_id", lineId);
            this.startActivity(intent);
        });
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        this.mRecyclerView.setLayoutManager(layoutManager);
        this.mRecyclerView.setAdapter(adapter);
        // The progress bar is also hidden here, because this method is reached without a request
        // when the data is still fresh.
        this.mProgressBar.setVisibility(View.GONE);
    }
}
