/*
 * Lists Realm ItineraryStop records as single-choice rows with a radio button. It reuses the line
 * dialog row layouts, since they expose the same item, name and radio ids. Auto-update is on in
 * the superclass, so changes to the backing collection refresh the list on their own. The current
 * choice is held in selectedStop; binding checks the row whose id equals it, and tapping a row or
 * its radio records the stop first and then reports it to the listener. Only THEME_DARK selects
 * the dark layout; every other theme value falls back to the light one.
 */
package com.tormemex.app.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.app.android.R;
import com.tormemex.app.android.models.ItineraryStop;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

public class DialogStopsAdapter extends RealmRecyclerViewAdapter<ItineraryStop, DialogStopsAdapter.MyViewHolder> {

    // Temas
    public static final int THEME_DEFAULT = 1;
    public static final int THEME_DARK = 2;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        ConstraintLayout mItemWrap;
        TextView mName;
        RadioButton mRadio;

        MyViewHolder(View itemView) {
            super(itemView);

            mItemWrap = itemView.findViewById(R.id.item);
            mName = itemView.findViewById(R.id.name);
            mRadio = itemView.findViewById(R.id.radio);
        }
    }

    // Listener
    public interface OnActionPerformed{

        void stopSelected(ItineraryStop stop);
    }

    private OnActionPerformed onActionPerformed;

    // Vars
    private Context context;
    /**
     * Null means no row starts checked. Ids are compared with equals, so two distinct objects with
     * the same id still match.
     */
    private ItineraryStop selectedStop;
    private int theme;

    // Constructor
    public DialogStopsAdapter(Context context, OrderedRealmCollection<ItineraryStop> data, ItineraryStop selectedStop) {
        super(data, true);

        this.context = context;
        this.selectedStop = selectedStop;
        this.theme = THEME_DEFAULT;
    }

    // Constructor
    public DialogStopsAdapter(Context context, OrderedRealmCollection<ItineraryStop> data, ItineraryStop selectedStop, int theme) {
        super(data, true);

        this.context = context;
        this.selectedStop = selectedStop;
        this.theme = theme;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;

        // Por defecto cargamos el tema claro
        if(this.theme == THEME_DARK) {

            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_line_dialog_dark, parent, false);
        }else{

            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_line_dialog_default, parent, false);
        }

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // Item
        final ItineraryStop item = getItem(position);

        holder.mItemWrap.setTag(holder);
        holder.mItemWrap.setOnClickListener(view -> {

            // The stop is stored before the listener runs, the reverse of the line adapters. The
            // listener must already be set through setOnActionPerformed, because it is called
            // directly.
            selectedStop = item;

            onActionPerformed.stopSelected(item);
        });

        holder.mRadio.setOnClickListener(view -> {

            selectedStop = item;

            onActionPerformed.stopSelected(item);
        });

        // Both branches set the radio, so reused holders drop a stale check. When selectedStop's
        // id equals this item's id, that row alone is checked.
        if(selectedStop != null && selectedStop.getId().equals(item.getId())){

            holder.mRadio.setChecked(true);

        }else {

            holder.mRadio.setChecked(false);
        }

        // The format arguments are the stop id, then its name.
        holder.mName.setText(String.format(context.getResources().getString(R.string.stop_large_with_name_atl), item.getId(), item.getName()));
    }

    // Listener
    public void setOnActionPerformed(OnActionPerformed listener){

        this.onActionPerformed = listener;
    }
}
