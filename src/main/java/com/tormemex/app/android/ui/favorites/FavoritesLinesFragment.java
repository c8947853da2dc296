/*
 * Shows the user's favorite transit lines from the Realm database in a vertical list. From the
 * list the user can open a line, add a favorite through a line picker, or remove one after
 * confirming. Before the picker opens, the stored line catalogue is refreshed from the server if
 * it was never fetched or the last fetch is more than 24 hours old. A refresh replaces all stored
 * lines and records the fetch time. Adding and deleting go to the server first and change Realm
 * only when the server call succeeds; the empty-state panel is then recomputed. All Realm, token
 * and user access goes through the host captured in onCreate.
 */
package com.tormemex.app.android.ui.favorites;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.app.android.R;
import com.tormemex.app.android.adapters.UserLinesAdapter;
import com.tormemex.app.android.apirequests.AddUserLineRequestTask;
import com.tormemex.app.android.apirequests.DeleteUserLineRequestTask;
import com.tormemex.app.android.apirequests.GetLinesRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.models.Line;
import com.tormemex.app.android.models.UserLine;
import com.tormemex.app.android.ui.MainActivity;
import com.tormemex.app.android.ui.dialogs.ConfirmDialogFragment;
import com.tormemex.app.android.ui.dialogs.SelectLineDialogDarkFragment;
import com.tormemex.app.android.ui.lines.LineActivity;
import com.tormemex.app.android.utils.AppData;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FavoritesLinesFragment extends Fragment {

    /**
     * Tag under which FavoritesMainFragment places this fragment in its content container.
     */
    public static final String TAG = "FavoritesLines";
    /**
     * Host cast in onCreate; a host that is not a MainActivity makes that cast throw
     * ClassCastException.
     */
    private MainActivity activity;
    private RecyclerView mLines;
    private Button mAddFavorite;
    private LinearLayout mNoFavorites;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites_lines, container, false);

        mLines = view.findViewById(R.id.lines);
        mAddFavorite = view.findViewById(R.id.add_favorites_button);
        mNoFavorites = view.findViewById(R.id.no_favorites);

        mAddFavorite.setOnClickListener(v -> checkLinesAndOpenDialog());

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading happens here rather than in onCreateView's caller because it needs mLines and
        // mNoFavorites, which onCreateView has just assigned.
        loadUserLines();
    }

    private void checkLinesAndOpenDialog() {

        // A null date means the catalogue has never been fetched.
        Date last_fetch = activity.getAppData().getDate(AppData.LINES_LAST_UPDATE);

        // Obtenemos fecha para 24 horas antes
        Calendar calendar = Calendar.getInstance();
        // Example: at 10:00 today the cutoff is 10:00 yesterday, so a fetch stored at 09:59
        // yesterday is before it and triggers a download, while one at 10:01 yesterday opens the
        // picker straight away.
        calendar.add(Calendar.HOUR, -24);

        // Si no hay fecha de última descarga o esta es anterior a 24 h, descargamos nuevas líneas
        if (last_fetch == null || last_fetch.before(calendar.getTime())) {
            GetLinesRequestTask getLines = new GetLinesRequestTask(getContext());

            getLines.setListener(new OnApiRequestTaskCompleted() {
                @Override
                public void onApiRequestTaskSucceed(Object o) {
                    // Skip if the fragment is no longer attached to its activity
                    if (!isAdded() || getActivity() == null) return;

                    ArrayList<Line> lines = (ArrayList<Line>) o;
                    // A null or empty reply is reported as a connection error and returns before
                    // the delete below, so the stored catalogue is kept.
                    if (lines == null || lines.size() <= 0) {
                        Toast.makeText(activity, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Deleting every Line and copying the new ones inside one transaction means
                    // the catalogue is replaced as a whole, with no mix of old and new rows.
                    activity.getRealm().beginTransaction();
                    activity.getRealm().delete(Line.class);
                    for (Line line : lines) {
                        activity.getRealm().copyToRealm(line);
                    }
                    activity.getRealm().commitTransaction();
                    // The fetch time is saved only after the commit, so the 24-hour window starts
                    // from a catalogue that is actually stored.
                    activity.getAppData().putDate(AppData.LINES_LAST_UPDATE, Calendar.getInstance().getTime());

                    openSelectLineDialog();
                }

                @Override
                public void onApiRequestTaskFailed(RequestResponse rsp) {
                    // Skip if the fragment is no longer attached to its activity
                    if (!isAdded() || getActivity() == null) return;

                    Toast.makeText(activity, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                }
            });

            getLines.execute();
        } else {
            openSelectLineDialog();
        }
    }

    private void openSelectLineDialog() {
        // Reads the catalogue from Realm, whether it was just downloaded or is under 24 hours old.
        RealmResults<Line> lines = activity.getRealm().where(Line.class).findAll();

        SelectLineDialogDarkFragment selectLine = new SelectLineDialogDarkFragment(lines, null);
        selectLine.setOnActionPerformedListener(line -> {
            // A null line leaves the favorites unchanged.
            if (line == null) {
                return;
            }

            addLineToFavorites(line.getId());
        });

        selectLine.show(getChildFragmentManager(), "SelectLineDialog");
    }

    private void addLineToFavorites(Integer lineId) {
        // The request is built from the host's access token and the current user's UUID together
        // with the chosen line id.
        AddUserLineRequestTask addNewLine = new AddUserLineRequestTask(activity.getAccessToken(), activity.getCurrentUser().getUuid(), lineId);
        addNewLine.setListener(new OnApiRequestTaskCompleted() {
            @Override
            public void onApiRequestTaskSucceed(Object o) {
                UserLine userLine = (UserLine) o;
                activity.getRealm().beginTransaction();
                // copyToRealmOrUpdate writes the returned UserLine by primary key, so one whose id
                // is already stored replaces that row instead of failing as a duplicate.
                activity.getRealm().copyToRealmOrUpdate(userLine);
                activity.getRealm().commitTransaction();
                // Recomputed because the first favorite added must hide the empty-state panel.
                updateEmptyFavoritesAlert();
            }

            @Override
            public void onApiRequestTaskFailed(RequestResponse rsp) {
                Toast.makeText(activity, "ERROR", Toast.LENGTH_SHORT).show();
            }
        });

        addNewLine.execute();
    }

    private void loadUserLines() {
        // The adapter receives every stored UserLine row.
        UserLinesAdapter adapter = new UserLinesAdapter(activity, activity.getRealm().where(UserLine.class).findAll());
        adapter.setOnActionPerformed(new UserLinesAdapter.OnActionPerformed() {
            @Override
            public void lineSelected(int id) {
                Intent intent = new Intent(getActivity(), LineActivity.class);
                intent.putExtra("line_id", id);
                startActivity(intent);
            }

            @Override
            public void deleteLine(int id) {
                ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment(
                        getString(R.string.delete_favorite_confirm_title),
                        getString(R.string.delete_favorite_confirm_text),
                        getString(R.string.delete_favorite_confirm_button)
                );

                confirmDialog.setOnActionPerformedListener(() -> {
                    // The dialog is closed before the request starts, so it goes away whatever the
                    // server answers.
                    confirmDialog.dismiss();

                    DeleteUserLineRequestTask deleteUserLine = new DeleteUserLineRequestTask(
                            activity.getAccessToken(),
                            activity.getCurrentUser().getUuid(),
                            id
                    );

                    deleteUserLine.setListener(new OnApiRequestTaskCompleted() {
                        @Override
                        public void onApiRequestTaskSucceed(Object o) {
                            activity.getRealm().beginTransaction();
                            // The row is looked up by id inside the transaction; findFirst returns
                            // null if it is no longer stored, hence the check.
                            UserLine userLine = activity.getRealm().where(UserLine.class).equalTo("id", id).findFirst();
                            if (userLine != null) {
                                userLine.deleteFromRealm();
                            }
                            activity.getRealm().commitTransaction();
                            updateEmptyFavoritesAlert();
                        }

                        @Override
                        public void onApiRequestTaskFailed(RequestResponse rsp) {
                            // On failure the error is only logged and the stored favorite is kept.
                            Log.e("DELETED_FAILED", "FAVORITO NO BORRADO");
                        }
                    });

                    deleteUserLine.execute();
                });

                confirmDialog.show(getChildFragmentManager(), "ConfirmDialog");
            }
        });

        mLines.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        mLines.setAdapter(adapter);

        updateEmptyFavoritesAlert();
    }

    private void updateEmptyFavoritesAlert() {
        // A count of zero shows the empty-state panel; any other count hides it with GONE, so it
        // takes no layout space.
        if (activity.getRealm().where(UserLine.class).count() == 0) {
            mNoFavorites.setVisibility(View.VISIBLE);
        } else {
            mNoFavorites.setVisibility(View.GONE);
        }
    }
}
