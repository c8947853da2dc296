/*
 * Shows upcoming arrivals at a stop, one row per arriving line with its code, title, name and
 * destination, plus either a minutes count or the mNext view. The theme passed at construction
 * picks between two row layouts, and both must provide the same view ids because one holder class
 * reads them. Rows have no tap handling, and a null list is treated as empty.
 */
package com.tormemex.app.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.app.android.R;
import com.tormemex.app.android.models.StopArrival;

import java.util.ArrayList;
import java.util.Locale;

public class StopArrivalsAdapter extends RecyclerView.Adapter<StopArrivalsAdapter.MyViewHolder> {

    public static final int THEME_DEFAULT = 1;
    public static final int THEME_DARK = 2;

    private Context context;
    private ArrayList<StopArrival> stopArrivals;
    /**
     * Initialised here so the two-argument constructor gets the default layout; any value other
     * than THEME_DARK also selects it.
     */
    private int theme = THEME_DEFAULT;

    static class MyViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout mItemWrap;
        TextView mCode;
        TextView mName;
        TextView mDescription;
        TextView mDestination;
        TextView mTime;
        TextView mNext;

        MyViewHolder(View itemView) {
            super(itemView);
            mItemWrap = itemView.findViewById(R.id.item);
            mCode = itemView.findViewById(R.id.code);
            mName = itemView.findViewById(R.id.name);
            mDescription = itemView.findViewById(R.id.description);
            mDestination = itemView.findViewById(R.id.destination);
            mTime = itemView.findViewById(R.id.time);
            mNext = itemView.findViewById(R.id.next);
        }
    }

    public StopArrivalsAdapter(Context context, ArrayList<StopArrival> stopArrivals) {
        this.context = context;
        this.stopArrivals = stopArrivals;
    }

    public StopArrivalsAdapter(Context context, ArrayList<StopArrival> stopArrivals, int theme) {
        this.theme = theme;
        this.context = context;
        this.stopArrivals = stopArrivals;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (theme == THEME_DARK) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_stop_arrival_dark_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_stop_arrival_item, parent, false);
        }
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        StopArrival data = stopArrivals.get(position);
        holder.mItemWrap.setTag(holder);
        holder.mCode.setText(data.getLineIdText());
        // Locale.ENGLISH fixes how the format strings render their values, whatever the device
        // locale.
        holder.mName.setText(String.format(Locale.ENGLISH, context.getString(R.string.line_large), data.getLineIdText()));
        holder.mDescription.setText(data.getLineName());
        holder.mDestination.setText(String.format(Locale.ENGLISH, context.getString(R.string.line_destination), data.getLineDestination()));
        // Only a positive minute count is shown as a time; for example, 5 is formatted through
        // minutes_short with 5. Zero or a negative value hides the time and shows mNext instead.
        // Both branches set both views, so a recycled row never keeps the visibility of its
        // previous item.
        if (data.getMinutesLeft() > 0) {
            holder.mTime.setText(String.format(Locale.ENGLISH, context.getString(R.string.minutes_short), data.getMinutesLeft()));
            holder.mTime.setVisibility(View.VISIBLE);
            holder.mNext.setVisibility(View.GONE);
        } else {
            holder.mTime.setVisibility(View.GONE);
            holder.mNext.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        if (stopArrivals != null) {
            return stopArrivals.size();
        }
        return 0;
    }
}
