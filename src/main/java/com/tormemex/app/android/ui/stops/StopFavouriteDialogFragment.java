/*
 * Asks the user to confirm saving a stop as a favourite; on confirm it sends the request and
 * closes at once, so the reply is handled after the dialog is gone. A successful reply stores the
 * returned UserStop in Realm and passes it to the registered listener. The Realm, token, user id
 * and stop data come through the constructor rather than the argument bundle, which is why a
 * recreated dialog closes itself.
 */
package com.tormemex.app.android.ui.stops;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.tormemex.app.android.R;
import com.tormemex.app.android.apirequests.AddUserStopRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.models.AccessToken;
import com.tormemex.app.android.models.UserStop;

import io.realm.Realm;

/**
 * Silences the lint check against fragments with non-default constructors, which the constructor
 * below needs.
 */
@SuppressLint("ValidFragment")
public class StopFavouriteDialogFragment extends DialogFragment {
    /**
     * StopActivity shows the dialog under this fragment manager tag.
     */
    public static final String TAG = "StopFavourite";
    private Realm realm;
    private AccessToken accessToken;
    private String userUuid;
    private Integer stopId;
    private String stopDesc;

    private Button mClose;
    private Button mConfirm;
    private TextView mStop;

    /**
     * Called with the UserStop the server returned, after it has been stored locally.
     */
    public interface OnActionPerformedListener {
        void onFavouriteSelected(UserStop stop);
    }

    private OnActionPerformedListener onActionPerformedListener;

    public StopFavouriteDialogFragment() {

    }

    public StopFavouriteDialogFragment(Realm realm, AccessToken accessToken, String userUuid, Integer stopId, String stopDesc) {
        this.realm = realm;
        this.accessToken = accessToken;
        this.userUuid = userUuid;
        this.stopId = stopId;
        this.stopDesc = stopDesc;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set before onCreateDialog builds the dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog_theme);
        // Recreated by the system (rotation, process restore) through the empty constructor, so
        // the data and listener it was shown with are gone: it closes instead.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_stop_favourite, container, false);

        mClose = view.findViewById(R.id.close_button);
        mConfirm = view.findViewById(R.id.confirm_button);
        mStop = view.findViewById(R.id.stop);

        mStop.setText("Stop " + stopDesc);

        mClose.setOnClickListener(v -> dismiss());

        mConfirm.setOnClickListener(v -> {
            // The request starts before dismiss, while requireContext in addStopToFavorites still
            // has an attached context to return.
            addStopToFavorites(stopId);
            dismiss();
        });

        return view;
    }

    private void addStopToFavorites(Integer stopId) {
        // The dialog closes before the reply, so the failure toast uses the application context.
        Context context = requireContext().getApplicationContext();
        AddUserStopRequestTask addUserStopRequestTask = new AddUserStopRequestTask(accessToken, userUuid, stopId);
        addUserStopRequestTask.setListener(new OnApiRequestTaskCompleted() {
            @Override
            public void onApiRequestTaskSucceed(Object result) {
                UserStop stop = (UserStop) result;

                // copyToRealmOrUpdate inserts the stop or replaces the stored one with the same
                // primary key, inside the write transaction Realm requires.
                realm.beginTransaction();
                realm.copyToRealmOrUpdate(stop);
                realm.commitTransaction();

                // The listener must be set before a confirm succeeds, since it is called here
                // without a null check.
                onActionPerformedListener.onFavouriteSelected(stop);
            }

            @Override
            public void onApiRequestTaskFailed(RequestResponse response) {
                // A failure is logged and shown, and the caller's icon is left unchanged.
                Log.e(StopActivity.class.getSimpleName(), response.getMessage());
                Toast.makeText(context, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        });
        addUserStopRequestTask.execute();
    }

    /**
     * StopActivity sets this right after building the dialog and before showing it.
     */
    public void setOnActionPerformedListener(OnActionPerformedListener onActionPerformedListener) {
        this.onActionPerformedListener = onActionPerformedListener;
    }
}
