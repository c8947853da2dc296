/*
 * Shows an ordered Realm list of itinerary stops in a RecyclerView, giving the first and last rows
 * their own layouts so the route's ends look different from the stops between them.
 * getItemViewType picks one of three type codes by position, and onCreateViewHolder inflates the
 * matching layout. onBindViewHolder then fills the stop label and wires taps to the listener set
 * through setOnActionPerformed.
 */
package com.tormemex.app.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.app.android.R;
import com.tormemex.app.android.models.ItineraryStop;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

public class ItineraryAdapter extends RealmRecyclerViewAdapter<ItineraryStop, ItineraryAdapter.MyViewHolder> {

    /**
     * Callback for row taps; it receives the tapped stop's id and name.
     */
    public interface OnActionPerformed {
        void stopSelected(int id, String name);
    }
    private static final int VIEW_TYPE_FIRST = 1;
    private static final int VIEW_TYPE_MIDDLE = 2;
    private static final int VIEW_TYPE_LAST = 3;

    private OnActionPerformed onActionPerformed;

    /**
     * Passing true lets the Realm adapter watch the collection and refresh its rows itself when
     * the stored stops change.
     */
    public ItineraryAdapter(OrderedRealmCollection<ItineraryStop> data) {
        super(data, true);
    }

    @Override
    public @NonNull ItineraryAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case VIEW_TYPE_FIRST:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_itinerary_item_first, parent, false);
                break;
            case VIEW_TYPE_MIDDLE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_itinerary_item_middle, parent, false);
                break;
            case VIEW_TYPE_LAST:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_itinerary_item_last, parent, false);
                break;
            // getItemViewType returns only the three codes above, so this fallback to the middle
            // layout is reached only for an unexpected type.
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_itinerary_item_middle, parent, false);
        }
        return new ItineraryAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItineraryAdapter.MyViewHolder holder, int position) {

        final ItineraryStop data = getItem(position);
        holder.mItemWrap.setTag(holder);
        // The listener field is read at tap time, not at bind time, so setOnActionPerformed must
        // have been called before a row is tapped, though it may be called after binding.
        holder.mItemWrap.setOnClickListener(v -> onActionPerformed.stopSelected(data.getId(), data.getName()));
        // The label puts the id in parentheses before the name; for example, id 12 and name Centro
        // give "(12) Centro".
        holder.mName.setText("(" + data.getId() + ") " + data.getName());
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout mItemWrap;
        TextView mName;

        MyViewHolder(View itemView) {
            super(itemView);
            mItemWrap = itemView.findViewById(R.id.item);
            mName = itemView.findViewById(R.id.name);
        }
    }

    public void setOnActionPerformed(OnActionPerformed onActionPerformed) {
        this.onActionPerformed = onActionPerformed;
    }

    /**
     * Position 0 is checked first, so a one-stop list shows only the first layout and never the
     * last. With three stops the types are first, middle, last; with two they are first, last.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_FIRST;
        }
        if (position + 1 == getItemCount()) {
            return VIEW_TYPE_LAST;
        }
        return VIEW_TYPE_MIDDLE;
    }
}
