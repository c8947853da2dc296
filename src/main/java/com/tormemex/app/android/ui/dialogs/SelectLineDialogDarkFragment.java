/*
 * This dark-themed line picker builds on SelectItemDialogFragment. The base inflates the layout
 * and the list, gets its adapter from createAdapter, and sends both a tapped line and a cancel
 * (null) to notifyListener before dismissing.
 */
package com.tormemex.app.android.ui.dialogs;

import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.app.android.R;
import com.tormemex.app.android.adapters.DialogLinesAdapter;
import com.tormemex.app.android.models.Line;

import java.util.function.Consumer;

import io.realm.RealmResults;

/**
 * Dark dialog listing lines for selection.
 */
public class SelectLineDialogDarkFragment extends SelectItemDialogFragment<Line> {

    /**
     * Only the two-argument constructor sets this field, and the empty constructor leaves it null.
     */
    private RealmResults<Line> items;
    /**
     * The current line is handed to the adapter so the list can show which line is chosen.
     */
    private Line selected;
    private OnActionPerformedListener mListener;

    public interface OnActionPerformedListener {
        void lineSelected(Line line);
    }

    public SelectLineDialogDarkFragment() {
        super(R.layout.dialog_select_line_dark, R.id.lines);
    }

    public SelectLineDialogDarkFragment(RealmResults<Line> items, Line selected) {
        // The empty constructor runs first, so the base gets the dark layout and the id of the
        // lines list.
        this();
        this.items = items;
        this.selected = selected;
    }

    public void setOnActionPerformedListener(OnActionPerformedListener listener) {
        mListener = listener;
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter(Consumer<Line> onPick) {
        DialogLinesAdapter adapter = new DialogLinesAdapter(getContext(), items, selected, DialogLinesAdapter.THEME_DARK);
        // The adapter's tap callback is bridged to onPick, which notifies the listener and then
        // dismisses the dialog.
        adapter.setOnActionPerformed(onPick::accept);
        return adapter;
    }

    @Override
    protected void notifyListener(Line line) {
        // If no listener is set, the pick or the cancel is dropped.
        if (mListener != null) {
            mListener.lineSelected(line);
        }
    }
}
