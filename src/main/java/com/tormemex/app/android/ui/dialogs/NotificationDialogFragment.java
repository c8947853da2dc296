/*
 * Shows one notification in a full-screen dialog: title, subtitle, an HTML description rendered in
 * a WebView with JavaScript enabled, and an icon picked by the notification's type id. The
 * notification and the context used for drawables arrive only through the two-argument
 * constructor, so an instance built through the empty constructor has neither and shows an error
 * toast instead of content. The lifecycle hooks run in a fixed order and each relies on the one
 * before: onCreate sets the theme, onCreateDialog strips the title and sets a transparent inset
 * background, onCreateView inflates and binds the views, onViewCreated fills them, and onResume
 * stretches the window to match its parent.
 */
package com.tormemex.app.android.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.tormemex.app.android.R;
import com.tormemex.app.android.models.Notification;

public class NotificationDialogFragment extends DialogFragment {

    public static final String TAG = "NotificationDialog";

    /**
     * Both fields are set only by the two-argument constructor; context is read only in the type
     * switch, which runs only when notification is non-null.
     */
    private Notification notification;
    private Context context;

    /**
     * Bound in onCreateView and filled in onViewCreated, so they are valid only after the view is
     * created.
     */
    private ImageView mIcon;
    private TextView mSubtitle;
    private TextView mTitle;
    private WebView mText;

    /**
     * The framework uses this constructor when it recreates the fragment; notification then stays
     * null and onViewCreated takes the error branch.
     */
    public NotificationDialogFragment() { }

    public NotificationDialogFragment(Context context, Notification notification) {
        this.context = context;
        this.notification = notification;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set style and theme before onCreateDialog builds the dialog
        setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog_theme);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Get layout
        View v = inflater.inflate(R.layout.dialog_notification, container, false);

        // Init UI elements
        ImageButton closeButton = v.findViewById(R.id.close_button);
        // onViewCreated uses these views without null checks, so the layout must contain each of
        // these ids.
        mIcon = v.findViewById(R.id.icon);
        mSubtitle = v.findViewById(R.id.subtitle);
        mTitle = v.findViewById(R.id.title);
        mText = v.findViewById(R.id.text);

        // Dismiss when button is clicked
        closeButton.setOnClickListener(view -> dismiss());

        return v;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // onViewCreated runs after onCreateView, so the views bound there are available here.
        if (notification != null) {
            // Set notification content to UI
            mTitle.setText(notification.getTitle());
            mSubtitle.setText(notification.getSubtitle());
            // JavaScript is turned on so scripts inside the description HTML can run in the
            // WebView.
            mText.getSettings().setJavaScriptEnabled(true);
            // The prepended style rule makes inline images scale down to at most the WebView's
            // width while keeping their aspect ratio; no base or history URL is given.
            mText.loadDataWithBaseURL(
                    null,
                    "<style>img{display: inline;height: auto;max-width: 100%;}</style>" + notification.getDescription(),
                    "text/html",
                    "utf-8",
                    null
            );

            // Set notification image depending on its type
            switch (notification.getTypeId()) {
                // Only type ids 1, 2 and 4 get their own drawable; any other value, for example 0
                // or 3, falls through to the default information icon.
                case 1:
                    // Time change notification
                    mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_notification_schedule));
                    break;
                case 2:
                    // Stop change notification
                    mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_notification_change));
                    break;
                case 4:
                    // Suspension notification
                    mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_notification_noservice));
                    break;
                default:
                    // Information notification
                    Bitmap icon = BitmapFactory.decodeResource(getResources(),
                            R.drawable.ico_info_xdpi);
                    mIcon.setImageBitmap(icon);
                    break;
            }
        }
        else {
            // Error, notification not found
            Toast.makeText(getContext(), R.string.error_notification, Toast.LENGTH_SHORT).show();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The base dialog is built with the theme set in onCreate.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Remove title and set transparent inset background
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The transparent background is inset by 32 px on each side, so only the inflated layout's
        // own background is visible, with a clear margin around it.
        dialog.getWindow().setBackgroundDrawable(new InsetDrawable(new ColorDrawable(Color.TRANSPARENT), 32));

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set full screen width
        Window window = getDialog().getWindow();
        if (window != null) {
            // Starts from a copy of the current attributes so that only width and height change.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(window.getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Height is also set to match parent, so the dialog covers the whole screen apart from
            // the transparent inset.
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }
}
