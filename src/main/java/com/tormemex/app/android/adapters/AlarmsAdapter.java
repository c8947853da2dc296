/*
 * Shows a list of Alarm objects in a RecyclerView, one row per alarm with its line text, stop name
 * and a formatted days and time line, plus a delete button. The list is held by reference and read
 * on every bind and count. Tapping delete hands that row's Alarm to the OnActionPerformed
 * listener, which must be registered through setOnActionPerformed before any row is tapped. The
 * adapter itself never removes the item from its list.
 */
package com.tormemex.app.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.app.android.R;
import com.tormemex.app.android.models.Alarm;

import java.util.ArrayList;

public class AlarmsAdapter extends RecyclerView.Adapter<AlarmsAdapter.MyViewHolder> {

    public class MyViewHolder extends RecyclerView.ViewHolder {

        ConstraintLayout mItemWrap;
        TextView mCode;
        TextView mStop;
        TextView mInfo;

        ImageButton mDeleteButton;

        MyViewHolder(View itemView) {
            super(itemView);

            mItemWrap = itemView.findViewById(R.id.item);

            mCode = itemView.findViewById(R.id.code);
            mStop = itemView.findViewById(R.id.stop);
            mInfo = itemView.findViewById(R.id.info);

            mDeleteButton = itemView.findViewById(R.id.delete_button);
        }
    }

    // Listener
    public interface OnActionPerformed{

        void delete(Alarm item);
    }

    private OnActionPerformed onActionPerformed;

    // Vars
    private Context context;
    /**
     * May be null; getItemCount then reports zero rows, so onBindViewHolder is never reached with
     * a null list.
     */
    private ArrayList<Alarm> alarms;

    public AlarmsAdapter(Context context, ArrayList<Alarm> alarms) {
        this.context = context;
        this.alarms = alarms;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_favorite_alarm, parent, false);

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // Alarm item
        final Alarm item = alarms.get(position);

        holder.mItemWrap.setTag(holder);

        holder.mDeleteButton.setOnClickListener(view -> {

            // The lambda captures this bind's Alarm, so a recycled holder gets a fresh listener on
            // each bind and reports the item it currently shows.
            onActionPerformed.delete(item);
        });

        // Cargamos las variables del xml en los text views
        holder.mCode.setText(item.getLineIdText());
        holder.mStop.setText(item.getStopName());
        // The format string takes the days first and the time second.
        holder.mInfo.setText(String.format(context.getString(R.string.alarm_info), item.getDays(), item.getTime()));
    }

    @Override
    public int getItemCount() {
        return (alarms != null) ? alarms.size() : 0;
    }

    // Listener
    public void setOnActionPerformed(OnActionPerformed listener){

        this.onActionPerformed = listener;
    }

    // Setter
    public void setAlarms(ArrayList<Alarm> alarms) {
        // Replaces the reference only; the caller must call notifyDataSetChanged or a narrower
        // notify afterwards so the RecyclerView rebinds.
        this.alarms = alarms;
    }
}
