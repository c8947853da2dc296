/*
 * Shows the full content of one alert notification opened from a push message. onCreate binds the
 * icon, title, subtitle and HTML body views, parses the "notification" JSON extra, and uses its id
 * with the access token to fetch the full Notification from the API. The success callback fills
 * the views and picks an icon by type id. Close, back, or an unreadable extra all return to
 * MainActivity in a new, cleared task.
 */
package com.tormemex.app.android.ui.notifications;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tormemex.app.android.R;
import com.tormemex.app.android.apirequests.GetNotificationRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.firebase.RemoteNotification;
import com.tormemex.app.android.models.Notification;
import com.tormemex.app.android.ui.BaseActivity;
import com.tormemex.app.android.ui.MainActivity;

public class AlertNotificationActivity extends BaseActivity {
    private ImageView mIcon;
    private TextView mTitle;
    private TextView mSubtitle;
    /**
     * The body is rendered as HTML in a WebView rather than as plain text.
     */
    private WebView mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        this.init();


        this.mIcon = this.findViewById(R.id.icon);
        this.mSubtitle = this.findViewById(R.id.subtitle);
        this.mTitle = this.findViewById(R.id.title);
        this.mText = this.findViewById(R.id.text);

        // Only the id of the parsed extra is used; everything displayed comes from the fetched
        // Notification.
        RemoteNotification notification = gson.fromJson(getIntent().getStringExtra("notification"), RemoteNotification.class);
        if (notification != null) {
            GetNotificationRequestTask getNotificationRequestTask = new GetNotificationRequestTask(this.getAccessToken(), notification.getId());
            getNotificationRequestTask.setListener(new OnApiRequestTaskCompleted() {
                @Override
                public void onApiRequestTaskSucceed(Object object) {
                    // This local shadows the outer RemoteNotification, so from here on the name
                    // refers to the API model.
                    Notification notification = (Notification) object;

                    mTitle.setText(notification.getTitle());
                    mSubtitle.setText(notification.getSubtitle());
                    mText.getSettings().setJavaScriptEnabled(true);
                    // With a null base URL the description string is loaded directly as UTF-8
                    // HTML, with about:blank as its base.
                    mText.loadDataWithBaseURL(null, notification.getDescription(), "text/html", "utf-8", null);

                    try {
                        // Type ids 1, 2 and 4 each select a vector drawable; any other id, 3
                        // included, falls back to a bitmap decoded from the info resource. An
                        // exception while loading is printed and leaves the icon as the layout set
                        // it.
                        switch (notification.getTypeId()) {
                            case 1:
                                mIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_notification_schedule));
                                break;
                            case 2:
                                mIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_notification_change));
                                break;
                            case 4:
                                mIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_notification_noservice));
                                break;
                            default:
                                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ico_info_xdpi);
                                mIcon.setImageBitmap(icon);
                                break;
                        }
                    } catch (Exception ex) {
                        System.out.println(ex);
                    }
                }

                @Override
                public void onApiRequestTaskFailed(RequestResponse requestResponse) {
                    // On failure only a toast is shown; the views keep their layout defaults and
                    // the screen stays open.
                    Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
                }
            });
            getNotificationRequestTask.execute();
        } else {
            // onCreate does not return here, so the close button below is still wired even when no
            // request was made.
            Intent mainActivity = new Intent(this, MainActivity.class);
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(mainActivity);
        }

        ImageButton closeButton = this.findViewById(R.id.close_button);
        closeButton.setOnClickListener(v -> {
            Intent mainActivity = new Intent(this, MainActivity.class);
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(mainActivity);
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent mainActivity = new Intent(this, MainActivity.class);
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(mainActivity);
    }
}
