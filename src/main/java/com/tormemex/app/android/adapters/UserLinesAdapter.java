/*
 * Lists the user's saved lines from a live Realm collection, each row showing the line's id text
 * as code, a title built from a string template and the line's name, plus a delete button. Row
 * taps and delete taps both go to the one callback set through setOnActionPerformed, carrying the
 * UserLine id. The adapter changes no data itself, so a deletion shows only once the collection
 * changes and the auto-updating Realm adapter refreshes the list. The callback has to be
 * registered before the first tap, as both click handlers call it directly.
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
import com.tormemex.app.android.models.UserLine;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

public class UserLinesAdapter extends RealmRecyclerViewAdapter<UserLine, UserLinesAdapter.MyViewHolder> {

    private Context context;

    private OnActionPerformed onActionPerformed;

    public UserLinesAdapter(Context context, OrderedRealmCollection<UserLine> data) {
        // Passing true makes the Realm adapter watch the collection and notify the RecyclerView of
        // changes without manual calls.
        super(data, true);
        this.context = context;
    }

    /**
     * Being an inner rather than a static class, each holder keeps a reference to the adapter
     * instance that created it.
     */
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
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_favorite_line, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final UserLine item = this.getItem(position);

        holder.mItemWrap.setTag(holder);
        // Both listeners are reset on every bind and capture the item bound at that moment, so a
        // recycled row acts on the record it currently shows.
        holder.mItemWrap.setOnClickListener(view -> onActionPerformed.lineSelected(item.getId()));
        holder.mDelete.setOnClickListener(view -> onActionPerformed.deleteLine(item.getId()));

        holder.mCode.setText(String.valueOf(item.getIdText()));
        // This format call uses the device's default locale, unlike the stop-lines adapter, which
        // fixes Locale.ENGLISH; the template receives the id text.
        holder.mName.setText(String.format(context.getResources().getString(R.string.line_large), item.getIdText()));
        holder.mDescription.setText(item.getName());
    }

    /**
     * lineSelected fires for a tap on the row and deleteLine for a tap on its delete button, each
     * with the UserLine's integer id.
     */
    public interface OnActionPerformed {

        void lineSelected(int lineId);

        void deleteLine(int lineId);

    }

    public void setOnActionPerformed(OnActionPerformed onActionPerformed) {
        this.onActionPerformed = onActionPerformed;
    }
}
