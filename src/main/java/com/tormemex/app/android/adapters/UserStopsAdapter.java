/*
 * Lists the user's saved stops from a live Realm collection, showing the stop id as code and the
 * stop's name both inside a templated title and as the description, with a delete button on each
 * row. Row taps and delete taps are reported with the UserStop id through the one callback set by
 * setOnActionPerformed, which must be in place before the first tap. The adapter removes nothing
 * itself; the Realm adapter, built with automatic updates, redraws the list when the underlying
 * collection changes.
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
import com.tormemex.app.android.models.UserStop;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

public class UserStopsAdapter extends RealmRecyclerViewAdapter<UserStop, UserStopsAdapter.MyViewHolder> {

    private Context context;

    private OrderedRealmCollection<UserStop> data;

    private OnActionPerformed onActionPerformed;

    public UserStopsAdapter(Context context, OrderedRealmCollection<UserStop> data) {
        // Passing true makes the Realm adapter listen for collection changes and notify the
        // RecyclerView itself.
        super(data, true);
        this.context = context;
        this.data = data;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        ConstraintLayout mItemWrap;

        TextView mName;

        TextView mDescription;

        TextView mCode;

        ImageButton mDelete;

        MyViewHolder(View itemView) {
            super(itemView);

            mItemWrap = itemView.findViewById(R.id.item);
            mName = itemView.findViewById(R.id.name);
            mDescription = itemView.findViewById(R.id.description);
            mCode = itemView.findViewById(R.id.code);
            mDelete = itemView.findViewById(R.id.delete_button);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_favorite_stop, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final UserStop item = this.getItem(position);

        holder.mItemWrap.setTag(holder);
        // The row and delete listeners are set again on each bind and capture the current item, so
        // recycled rows always act on the stop they display.
        holder.mItemWrap.setOnClickListener(view -> onActionPerformed.stopSelected(item.getId()));
        holder.mDelete.setOnClickListener(view -> onActionPerformed.deleteStop(item.getId()));

        // String.valueOf turns the integer id into its digits, e.g. 1204 becomes "1204".
        holder.mCode.setText(String.valueOf(item.getId()));
        // Appending an empty string turns the name into a String, so a null name becomes the text
        // null before it fills the stop_large template, which is formatted in the device's default
        // locale.
        holder.mName.setText(String.format(context.getResources().getString(R.string.stop_large), item.getName() + ""));
        holder.mDescription.setText(item.getName());
    }

    /**
     * stopSelected fires for a tap on the row and deleteStop for the delete button, both with the
     * stop's integer id.
     */
    public interface OnActionPerformed {

        void stopSelected(int stopId);
        void deleteStop(int stopId);

    }

    public void setOnActionPerformed(OnActionPerformed onActionPerformed) {
        this.onActionPerformed = onActionPerformed;
    }
}
