/*
 * Lists transit lines from a Realm collection, one row per line showing its code, a formatted
 * title and a description, and reports taps to a listener by line id. The adapter keeps a Context
 * only to read the title's format string. It updates itself from Realm because super is called
 * with true.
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
import com.tormemex.app.android.models.Line;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

public class LinesAdapter extends RealmRecyclerViewAdapter<Line, LinesAdapter.MyViewHolder> {

    public interface OnActionPerformed {
        void lineSelected(int id);
    }

    /**
     * Used in onBindViewHolder to fetch the line_large format string.
     */
    private Context context;
    private OnActionPerformed onActionPerformed;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout mItemWrap;
        TextView mCode;
        TextView mName;
        TextView mDescription;

        MyViewHolder(View itemView) {
            super(itemView);
            mItemWrap = itemView.findViewById(R.id.item);
            mName = itemView.findViewById(R.id.name);
            mDescription = itemView.findViewById(R.id.description);
            mCode = itemView.findViewById(R.id.code);
        }
    }

    public LinesAdapter(Context context, OrderedRealmCollection<Line> data) {
        super(data, true);
        this.context = context;
    }

    @Override
    public @NonNull MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_line_default, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        final Line data = getItem(position);
        holder.mItemWrap.setTag(holder);
        // The listener is looked up when the row is tapped, so it must be set before the first
        // tap.
        holder.mItemWrap.setOnClickListener(v -> onActionPerformed.lineSelected(data.getId()));
        holder.mCode.setText(String.valueOf(data.getIdText()));
        // The same id text fills both the short code and, through the line_large format, the
        // longer title.
        holder.mName.setText(String.format(context.getResources().getString(R.string.line_large), data.getIdText()));
        holder.mDescription.setText(data.getDescription());
    }

    public void setOnActionPerformed(OnActionPerformed onActionPerformed) {
        this.onActionPerformed = onActionPerformed;
    }
}
