/*
 * Lists the user's favorite stops from the Realm database and opens StopActivity with the chosen
 * stop's id. A favorite is deleted only after the user confirms. The server request comes first,
 * and the Realm row is removed only when it succeeds. The empty-state panel is recomputed when the
 * list is loaded and after each delete. Every Realm, token and user lookup goes through the host
 * cast in onCreate.
 */
package com.tormemex.app.android.ui.favorites;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.app.android.R;
import com.tormemex.app.android.adapters.UserStopsAdapter;
import com.tormemex.app.android.apirequests.DeleteUserStopRequestTask;
import com.tormemex.app.android.apirequests.GetUserStopsRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.models.UserStop;
import com.tormemex.app.android.ui.MainActivity;
import com.tormemex.app.android.ui.dialogs.ConfirmDialogFragment;
import com.tormemex.app.android.ui.stops.StopActivity;

import java.util.ArrayList;

public class FavoritesStopsFragment extends Fragment {
    /**
     * Tag under which FavoritesMainFragment places this fragment in its content container.
     */
    public static final String TAG = "FavoritesStops";
    /**
     * A host that is not a MainActivity makes the cast in onCreate throw ClassCastException.
     */
    private MainActivity activity;
    private RecyclerView mStops;
    private LinearLayout mNoFavorites;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites_stops, container, false);

        mStops = view.findViewById(R.id.stops);
        mNoFavorites = view.findViewById(R.id.no_favorites);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so mStops and mNoFavorites are already assigned when the list
        // is built.
        loadUserStops();
    }

    private void loadUserStops() {
        // The adapter receives every stored UserStop row.
        UserStopsAdapter adapter = new UserStopsAdapter(activity, activity.getRealm().where(UserStop.class).findAll());
        adapter.setOnActionPerformed(new UserStopsAdapter.OnActionPerformed() {
            @Override
            public void stopSelected(int id) {
                Intent intent = new Intent(getActivity(), StopActivity.class);
                // The stop id is passed to StopActivity under the key stop_id.
                intent.putExtra("stop_id", id);
                startActivity(intent);
            }

            @Override
            public void deleteStop(int id) {
                ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment(
                        getString(R.string.delete_favorite_confirm_title),
                        getString(R.string.delete_favorite_confirm_text_stop),
                        getString(R.string.delete_favorite_confirm_button)
                );

                confirmDialog.setOnActionPerformedListener(() -> {
                    // The dialog is closed before the request starts, so it goes away whatever the
                    // server answers.
                    confirmDialog.dismiss();

                    DeleteUserStopRequestTask deleteUserStop = new DeleteUserStopRequestTask(
                            activity.getAccessToken(),
                            activity.getCurrentUser().getUuid(),
                            id
                    );

                    deleteUserStop.setListener(new OnApiRequestTaskCompleted() {
                        @Override
                        public void onApiRequestTaskSucceed(Object o) {
                            activity.getRealm().beginTransaction();
                            // The row is looked up by id inside the transaction; findFirst returns
                            // null if it is no longer stored, hence the check.
                            UserStop userStop = activity.getRealm().where(UserStop.class).equalTo("id", id).findFirst();
                            if (userStop != null) {
                                userStop.deleteFromRealm();
                            }
                            activity.getRealm().commitTransaction();
                            // Recomputed so that removing the last favorite shows the empty-state
                            // panel.
                            updateEmptyFavoritesAlert();
                        }

                        @Override
                        public void onApiRequestTaskFailed(RequestResponse rsp) {
                        }
                    });

                    deleteUserStop.execute();
                });

                confirmDialog.show(getChildFragmentManager(), "ConfirmDialog");
            }
        });

        mStops.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        mStops.setAdapter(adapter);

        updateEmptyFavoritesAlert();
    }

    private void updateEmptyFavoritesAlert() {
        // A count of zero shows the empty-state panel; any other count hides it with GONE, so it
        // takes no layout space.
        if (activity.getRealm().where(UserStop.class).count() == 0) {
            mNoFavorites.setVisibility(View.VISIBLE);
        } else {
            mNoFavorites.setVisibility(View.GONE);
        }
    }

    private void downloadUserStops() {
        // The request for the user's stops is built from the host's access token and the current
        // user's UUID.
        GetUserStopsRequestTask getUserStops = new GetUserStopsRequestTask(activity.getAccessToken(), activity.getCurrentUser().getUuid());
        getUserStops.setListener(new OnApiRequestTaskCompleted() {
            @Override
            public void onApiRequestTaskSucceed(Object o) {
                // The result is cast to a list of UserStop; a result of any other type would throw
                // ClassCastException here.
                ArrayList<UserStop> userStops = (ArrayList<UserStop>) o;
                activity.getRealm().beginTransaction();

                activity.getRealm().commitTransaction();
            }

            @Override
            public void onApiRequestTaskFailed(RequestResponse rsp) {
            }
        });

        getUserStops.execute();
    }
}
