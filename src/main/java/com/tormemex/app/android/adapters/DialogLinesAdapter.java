/*
 * Lists Realm Line records as single-choice rows, each with a radio button and text built from the
 * line's id text and description. The superclass is built with auto-update on, so changes to the
 * backing OrderedRealmCollection reach the RecyclerView without manual notify calls. The selection
 * lives in selectedLine: binding checks the radio whose id matches it, and a tap on the row or its
 * radio reports the Line to the registered listener and then stores it. The theme chosen at
 * construction picks the dark layout only for THEME_DARK; any other value gets the default layout.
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
import com.tormemex.app.android.models.Line;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

public class DialogLinesAdapter extends RealmRecyclerViewAdapter<Line, DialogLinesAdapter.MyViewHolder> {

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

        void lineSelected(Line line);
    }

    private OnActionPerformed onActionPerformed;

    // Vars
    private Context context;
    /**
     * May be null, in which case no row is checked.
     */
    private Line selectedLine;
    private int theme;

    // Constructor
    public DialogLinesAdapter(Context context, OrderedRealmCollection<Line> data, Line selectedLine) {
        // The second argument turns on Realm auto-updates, so the adapter notifies itself when the
        // collection changes.
        super(data, true);

        this.context = context;
        this.selectedLine = selectedLine;
        this.theme = THEME_DEFAULT;
    }

    // Constructor
    public DialogLinesAdapter(Context context, OrderedRealmCollection<Line> data, Line selectedLine, int theme) {
        super(data, true);

        this.context = context;
        this.selectedLine = selectedLine;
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
        final Line item = getItem(position);

        holder.mItemWrap.setTag(holder);
        holder.mItemWrap.setOnClickListener(view -> {

            // The listener runs before selectedLine changes and must already be registered. Only
            // the field is updated here; rows already on screen show the new choice when they are
            // next bound.
            onActionPerformed.lineSelected(item);

            selectedLine = item;
        });

        holder.mRadio.setOnClickListener(view -> {

            onActionPerformed.lineSelected(item);

            selectedLine = item;
        });

        // Both branches set the radio explicitly, so a recycled holder never keeps a check from a
        // previous row. For example, with selectedLine id 5, only the row whose Line id is 5 is
        // checked.
        if(selectedLine != null && selectedLine.getId() == item.getId()){

            holder.mRadio.setChecked(true);
        }else{

            holder.mRadio.setChecked(false);
        }

        // The format string takes the id text first and the description second.
        holder.mName.setText(String.format(context.getResources().getString(R.string.line_large_with_name), item.getIdText(), item.getDescription()));
    }

    // Listener
    public void setOnActionPerformed(OnActionPerformed listener){

        this.onActionPerformed = listener;
    }
}
