/*
 * Dialog listing one line's notifications, fetched from the API with the given access token and
 * shown as a horizontal list. It is meant to be built with the two-argument constructor.
 * setOnActionPerformedListener has to be called before a notification is tapped, because the
 * adapter's tap handler passes the notification straight to that listener. The window has no
 * title, a transparent background inset by 32 pixels, and full width with content height.
 */
package com.tormemex.app.android.ui.lines;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.app.android.R;
import com.tormemex.app.android.adapters.NotificationsAdapter;
import com.tormemex.app.android.apirequests.GetLineNotificationsRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.models.AccessToken;
import com.tormemex.app.android.models.Notification;

import java.util.ArrayList;

public class LineNotificationsDialogFragment extends DialogFragment {

    public static final String TAG = "LineNotifications";

    /**
     * Set only by the two-argument constructor; the empty one leaves the token and line id null,
     * and onCreate dismisses such a recreated dialog.
     */
    private AccessToken accessToken;
    private Integer lineId;
    private OnActionPerformedListener onActionPerformedListener;

    private ImageButton mClose;
    private RecyclerView mNotifications;
    private ProgressBar mProgressBar;

    public LineNotificationsDialogFragment(AccessToken accessToken, Integer lineId) {
        this.accessToken = accessToken;
        this.lineId = lineId;
    }

    public LineNotificationsDialogFragment() {}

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
        View view = inflater.inflate(R.layout.dialog_line_notifications, container, false);
        mClose = view.findViewById(R.id.close_button);
        mNotifications = view.findViewById(R.id.line_notifications);
        mProgressBar = view.findViewById(R.id.progress_bar);
        mClose.setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressBar.setVisibility(View.VISIBLE);

        // Uses the token and line id kept from construction; the progress bar shows until either
        // callback runs.
        GetLineNotificationsRequestTask requestTask = new GetLineNotificationsRequestTask(accessToken, lineId);
        requestTask.setListener(new OnApiRequestTaskCompleted() {
            @Override
            public void onApiRequestTaskSucceed(Object response) {
                // Unchecked cast of the reply to a list of Notification, handed to the adapter as
                // its data.
                ArrayList<Notification> notifications = (ArrayList<Notification>) response;
                NotificationsAdapter adapter = new NotificationsAdapter(getContext(), notifications, false);
                adapter.setOnActionPerformed(notification ->
                        onActionPerformedListener.onNotificationSelected(notification));
                mNotifications.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                mNotifications.setAdapter(adapter);
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onApiRequestTaskFailed(RequestResponse requestResponse) {
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(getContext(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            }
        });
        requestTask.execute();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to be called before the dialog's content is set, which is why the
        // title is removed here while the dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The InsetDrawable leaves a 32-pixel transparent margin on all four sides around the
        // layout.
        dialog.getWindow().setBackgroundDrawable(new InsetDrawable(new ColorDrawable(Color.TRANSPARENT), 32));
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Copies the window's current attributes and overrides only the size, width matching the
        // parent and height wrapping the content, each time the dialog resumes.
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }
    }

    public void setOnActionPerformedListener(OnActionPerformedListener onActionPerformedListener) {
        this.onActionPerformedListener = onActionPerformedListener;
    }

    public interface OnActionPerformedListener {
        void onNotificationSelected(Notification notification);
    }
}
