/*
 * Lists Realm UserLine records as single-choice rows with a radio button, showing each line's id
 * text and name. The superclass gets auto-update enabled, so edits to the backing collection reach
 * the RecyclerView on their own. Unlike the other dialog adapters, the dark row layout is the
 * default here: only THEME_LIGHT inflates the light layout. A tap on a row or its radio reports
 * the UserLine to the listener and then records it as selectedLine, which the next bind uses to
 * decide which radio is checked.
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
import com.tormemex.app.android.models.UserLine;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

public class DialogUserLinesAdapter extends RealmRecyclerViewAdapter<UserLine, DialogUserLinesAdapter.MyViewHolder> {

    // Temas
    public static final int THEME_DEFAULT = 1;
    /**
     * This has the same value, 2, as THEME_DARK in the other dialog adapters, so passing that
     * constant here gives the light layout.
     */
    public static final int THEME_LIGHT = 2;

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

        void lineSelected(UserLine line);
    }

    private OnActionPerformed onActionPerformed;

    // Vars
    private Context context;
    /**
     * Null leaves all rows unchecked; matching uses equals on the ids.
     */
    private UserLine selectedLine;
    private int theme;

    // Constructor
    public DialogUserLinesAdapter(Context context, OrderedRealmCollection<UserLine> data, UserLine selectedLine) {
        super(data, true);

        this.context = context;
        this.selectedLine = selectedLine;
        this.theme = THEME_DEFAULT;
    }

    /**
     * Any theme value other than THEME_LIGHT, including THEME_DEFAULT, produces the dark layout.
     */
    public DialogUserLinesAdapter(Context context, OrderedRealmCollection<UserLine> data, UserLine selectedLine, int theme) {
        super(data, true);

        this.context = context;
        this.selectedLine = selectedLine;
        this.theme = theme;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;

        // Por defecto cargamos el tema oscuro
        if(this.theme == THEME_LIGHT) {

            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_line_dialog_default, parent, false);
        }else{

            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_line_dialog_dark, parent, false);
        }

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // UserLine item
        final UserLine item = getItem(position);

        holder.mItemWrap.setTag(holder);
        holder.mItemWrap.setOnClickListener(view -> {

            // The listener is invoked before the field changes and must be registered beforehand.
            // Rows already shown keep their radio state until they are rebound.
            onActionPerformed.lineSelected(item);

            selectedLine = item;
        });

        holder.mRadio.setOnClickListener(view -> {

            onActionPerformed.lineSelected(item);

            selectedLine = item;
        });

        // The radio is set in both branches, so a reused holder never shows a previous row's
        // check.
        if(selectedLine != null && selectedLine.getId().equals(item.getId())){

            holder.mRadio.setChecked(true);
        }else{

            holder.mRadio.setChecked(false);
        }

        // The id text fills the first placeholder and the name fills the second.
        holder.mName.setText(String.format(context.getResources().getString(R.string.line_large_with_name), item.getIdText(), item.getName()));
    }

    // Listener
    public void setOnActionPerformed(OnActionPerformed listener){

        this.onActionPerformed = listener;
    }
}
