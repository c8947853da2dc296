/*
 * Asks the user to confirm adding one line to their favourites. The caller passes the realm,
 * access token, user uuid and line through the constructor and sets a listener before showing the
 * dialog. Confirm starts an AddUserLineRequestTask and closes the dialog at once. A successful
 * reply is written to Realm in one transaction and handed to the listener, and a failure shows a
 * toast.
 */
package com.tormemex.app.android.ui.lines;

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
import com.tormemex.app.android.apirequests.AddUserLineRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.models.AccessToken;
import com.tormemex.app.android.models.UserLine;

import io.realm.Realm;

public class LineFavouriteDialogFragment extends DialogFragment {
    public static final String TAG = "LineFavourite";
    private Realm realm;
    private AccessToken accessToken;
    private String userUuid;
    private Integer lineId;
    private String lineDesc;
    private OnActionPerformedListener onActionPerformedListener;
    private Button mClose, mConfirm;
    private TextView mLine;

    public LineFavouriteDialogFragment() {}

    public LineFavouriteDialogFragment(Realm realm, AccessToken accessToken, String userUuid, Integer lineId, String lineDesc) {
        this.realm = realm;
        this.accessToken = accessToken;
        this.userUuid = userUuid;
        this.lineId = lineId;
        this.lineDesc = lineDesc;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set before onCreateDialog builds the dialog.
        setStyle(STYLE_NORMAL, R.style.dialog_theme);
        // Recreated by the system (rotation, process restore) through the empty constructor, so
        // the data and listener it was shown with are gone: it closes instead.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_line_favourite, container, false);

        mClose = view.findViewById(R.id.close_button);
        mConfirm = view.findViewById(R.id.confirm_button);
        mLine = view.findViewById(R.id.line);

        mLine.setText("Linea " + lineDesc);

        mClose.setOnClickListener(v -> {
            dismiss();
        });
        mConfirm.setOnClickListener(v -> {
            addLineToFavorites(lineId);
            // dismiss runs before the reply arrives, so the callbacks below use only the realm,
            // the listener and the application context, not this dialog's views.
            dismiss();
        });

        return view;
    }

    private void addLineToFavorites(Integer lineId) {
        // The dialog closes before the reply, so the failure toast uses the application context.
        Context context = requireContext().getApplicationContext();
        AddUserLineRequestTask task = new AddUserLineRequestTask(accessToken, userUuid, lineId);
        task.setListener(new OnApiRequestTaskCompleted() {
            @Override
            public void onApiRequestTaskSucceed(Object response) {
                UserLine line = (UserLine) response;
                // copyToRealmOrUpdate needs UserLine to have a primary key; a stored row with the
                // same key is overwritten rather than duplicated.
                realm.beginTransaction();
                realm.copyToRealmOrUpdate(line);
                realm.commitTransaction();
                // The listener is called without a null check, so it has to be set before the user
                // can confirm.
                onActionPerformedListener.onFavouriteSelected(line);
            }

            @Override
            public void onApiRequestTaskFailed(RequestResponse requestResponse) {
                Log.e("LineActivity", requestResponse.getMessage());
                Toast.makeText(context, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        });
        task.execute();
    }

    public void setOnActionPerformedListener(OnActionPerformedListener onActionPerformedListener) {
        this.onActionPerformedListener = onActionPerformedListener;
    }

    public interface OnActionPerformedListener {
        void onFavouriteSelected(UserLine line);
    }
}
