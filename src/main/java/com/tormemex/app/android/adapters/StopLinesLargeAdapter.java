/*
 * Shows a live Realm list of StopLine records as large rows, each with the line's id text as code,
 * a title built from a string template and the line's description, and reports a tapped row's line
 * id to one registered callback. The constructor hands the collection to the Realm adapter with
 * automatic updates on, so the list redraws as the collection changes. onCreateViewHolder inflates
 * a row whose holder looks up its views once, and onBindViewHolder fills them for each position.
 * setOnActionPerformed must be called before any row is tapped, because the click handler calls
 * the callback without a check.
 */
package com.tormemex.app.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.app.android.R;
import com.tormemex.app.android.models.StopLine;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.Locale;

public class StopLinesLargeAdapter extends RealmRecyclerViewAdapter<StopLine, StopLinesLargeAdapter.MyViewHolder> {

    private Context context;

    private OnActionPerformed onActionPerformed;

    public StopLinesLargeAdapter(Context context, OrderedRealmCollection<StopLine> data) {
        // Passing true as the second argument makes the Realm adapter listen for changes to the
        // collection and notify the RecyclerView itself.
        super(data, true);
        this.context = context;
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {

        ConstraintLayout mItemWrap;

        TextView mName;

        TextView mDescription;

        TextView mCode;

        MyViewHolder(View itemView) {
            super(itemView);

            mItemWrap = itemView.findViewById(R.id.item);
            mName = itemView.findViewById(R.id.name);
            mDescription = itemView.findViewById(R.id.description);
            mCode = itemView.findViewById(R.id.code);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_stop_lines_item_large, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final StopLine item = this.getItem(position);

        holder.mItemWrap.setTag(holder);
        // The listener is replaced on every bind and captures the item bound at that moment, so a
        // recycled row reports the id of the record it currently shows.
        holder.mItemWrap.setOnClickListener(view -> onActionPerformed.lineSelected(item.getId()));
        holder.mCode.setText(item.getIdText());
        // The line_large string is a format template that receives the id text; Locale.ENGLISH
        // keeps any number formatting in it independent of the device locale.
        holder.mName.setText(String.format(Locale.ENGLISH, context.getString(R.string.line_large), item.getIdText()));
        holder.mDescription.setText(item.getDescription());
    }

    /**
     * lineSelected receives the StopLine's integer id, not the text shown in the code field.
     */
    public interface OnActionPerformed {

        void lineSelected(int lineId);

    }

    public void setOnActionPerformed(OnActionPerformed onActionPerformed) {
        this.onActionPerformed = onActionPerformed;
    }
}
