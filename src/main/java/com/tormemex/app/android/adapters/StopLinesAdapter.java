/*
 * Shows a stop's lines as a list of line codes and reports a tapped line's id to a listener. It
 * reuses the row layout of NotificationLinesAdapter but adds click wiring. The list is held by
 * reference, can be replaced through setLines, and counts as empty when null.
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
import com.tormemex.app.android.models.StopLine;

import java.util.ArrayList;

public class StopLinesAdapter extends RecyclerView.Adapter<StopLinesAdapter.MyViewHolder> {

    public interface OnActionPerformed {
        void lineSelected(int id);
    }

    private ArrayList<StopLine> lines;
    private OnActionPerformed onActionPerformed;

    static class MyViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout mItemWrap;
        TextView mCode;
        MyViewHolder(View itemView) {
            super(itemView);
            mItemWrap = itemView.findViewById(R.id.item);
            mCode = itemView.findViewById(R.id.code);
        }
    }

    public StopLinesAdapter(ArrayList<StopLine> lines) {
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
        StopLine data = lines.get(position);
        holder.mItemWrap.setTag(holder);
        // The listener is read when the row is tapped, so setOnActionPerformed must be called
        // before the first tap.
        holder.mItemWrap.setOnClickListener(v -> onActionPerformed.lineSelected(data.getId()));
        holder.mCode.setText(data.getIdText());
    }

    @Override
    public int getItemCount() {
        if(lines != null) {
            return lines.size();
        }
        return 0;
    }

    public void setOnActionPerformed(OnActionPerformed onActionPerformed) {
        this.onActionPerformed = onActionPerformed;
    }

    /**
     * This replaces the reference only and sends no change notification itself.
     */
    public void setLines(ArrayList<StopLine> lines) {
        this.lines = lines;
    }
}
