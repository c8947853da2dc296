/*
 * Lists notifications, each row showing a title, a subtitle and an icon chosen by the
 * notification's type id, and reports taps with the whole notification object. A theme value
 * chosen at construction decides which row layout is inflated. A showLines flag decides whether
 * each row also gets a nested horizontal list of the notification's lines through
 * NotificationLinesAdapter. The notification list is held by reference and counts as empty when
 * null.
 */
package com.tormemex.app.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.app.android.R;
import com.tormemex.app.android.models.Notification;

import java.util.ArrayList;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.MyViewHolder> {

    public interface OnActionPerformed {
        void notificationSelected(Notification notification);
    }

    /**
     * These are layout themes; any value other than THEME_FAVORITES, including an unknown one,
     * falls back to the line notification layout.
     */
    public static final int THEME_DEFAULT = 1;
    public static final int THEME_FAVORITES = 2;

    private OnActionPerformed onActionPerformed;
    private Context context;
    private ArrayList<Notification> notifications;
    private boolean showLines;
    private int theme;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout mItemWrap;
        ImageView mIcon;
        TextView mSubtitle;
        TextView mTitle;
        RecyclerView mLines;

        MyViewHolder(View itemView) {
            super(itemView);
            mItemWrap = itemView.findViewById(R.id.item);
            mIcon = itemView.findViewById(R.id.icon);
            mSubtitle = itemView.findViewById(R.id.subtitle);
            mTitle = itemView.findViewById(R.id.title);
            mLines = itemView.findViewById(R.id.lines);
        }
    }

    /**
     * The three-argument form always uses THEME_DEFAULT.
     */
    public NotificationsAdapter(Context context, ArrayList<Notification> notifications, boolean showLines) {
        this.context = context;
        this.notifications = notifications;
        this.showLines = showLines;
        theme = THEME_DEFAULT;
    }

    public NotificationsAdapter(Context context, ArrayList<Notification> notifications, boolean showLines, int theme) {
        this.context = context;
        this.notifications = notifications;
        this.showLines = showLines;
        this.theme = theme;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if(theme == THEME_FAVORITES){
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_holder_favorite_notification, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_holder_line_notification, parent, false);
        }
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Notification data = notifications.get(position);

        holder.mItemWrap.setTag(holder);
        // The whole Notification is passed rather than just an id. The listener field is read at
        // tap time, so it must be set before then.
        holder.mItemWrap.setOnClickListener(view -> onActionPerformed.notificationSelected(data));

        holder.mTitle.setText(data.getTitle());
        holder.mSubtitle.setText(data.getSubtitle());
        Bitmap icon;
        // Type ids 1, 2 and 4 map to drawables; any other id, 3 included, decodes a bitmap
        // resource instead.
        switch (data.getTypeId()) {
            case 1:
                holder.mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_notification_schedule));
                break;
            case 2:
                holder.mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_notification_change));
                break;
            case 4:
                holder.mIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_notification_noservice));
                break;
            default:
                icon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ico_info_xdpi);
                holder.mIcon.setImageBitmap(icon);
        }
        // A fresh nested adapter and layout manager are made on every bind, so a recycled row
        // always shows the lines of the notification now bound to it. When showLines is false, the
        // nested list is left untouched. The flag is fixed for the adapter's lifetime, so rows
        // never switch between the two modes.
        if (this.showLines) {
            NotificationLinesAdapter adapter = new NotificationLinesAdapter(data.getLines());
            holder.mLines.setAdapter(adapter);
            holder.mLines.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
        }
    }

    @Override
    public int getItemCount() {
        if(notifications != null) {
            return notifications.size();
        }
        return 0;
    }

    public void setOnActionPerformed(OnActionPerformed onActionPerformed) {
        this.onActionPerformed = onActionPerformed;
    }

    /**
     * This replaces the reference only and sends no change notification itself.
     */
    public void setNotifications(ArrayList<Notification> notifications) {
        this.notifications = notifications;
    }
}
