/*
 * Shows the lines attached to one notification as a row of line codes, with no tap handling.
 * NotificationsAdapter builds one of these for each bound notification when its lines are shown. A
 * null list is treated as empty.
 */
package com.tormemex.app.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.app.android.R;
import com.tormemex.app.android.models.NotificationLine;

import java.util.ArrayList;

public class NotificationLinesAdapter extends RecyclerView.Adapter<NotificationLinesAdapter.MyViewHolder> {

    /**
     * The list is held by reference, so changes the caller makes to it show up the next time rows
     * are bound.
     */
    private ArrayList<NotificationLine> lines;

    static class MyViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout mItemWrap;
        TextView mCode;
        MyViewHolder(View itemView) {
            super(itemView);
            mItemWrap = itemView.findViewById(R.id.item);
            mCode = itemView.findViewById(R.id.code);
        }
    }

    public NotificationLinesAdapter(ArrayList<NotificationLine> lines) {
        this.lines = lines;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_holder_stop_lines_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        NotificationLine data = lines.get(position);
        // The text id is converted with String.valueOf before it becomes the code label.
        holder.mCode.setText(String.valueOf(data.getTextId()));
    }

    @Override
    public int getItemCount() {
        if(lines != null) {
            return lines.size();
        }
        return 0;
    }

    /**
     * This replaces the reference only and sends no change notification itself.
     */
    public void setLines(ArrayList<NotificationLine> lines) {
        this.lines = lines;
    }
}
